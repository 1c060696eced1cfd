/*
 * Gives points per severity level, from 20 for critical down to 10 for trivial.
 */
package com.alibaba.itu.tala.model;

public enum Severity {
	critical(20), major(17), normal(15), minor(12), trivial(10);

	private int grade;
	
	private Severity(int grade) {
		this.grade = grade;
	}
	
	public int getGrade() {
		return grade;
	}
}
