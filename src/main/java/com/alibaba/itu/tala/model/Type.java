/*
 * Gives points per issue type, from 10 to 20. Constant names use underscores where the stored type
 * names have spaces.
 */
package com.alibaba.itu.tala.model;

public enum Type {
	coding_standards(15), program_logic(10), optimization(15), usability(15), 
	clarity(15), missing(10), irrelevant(10), suggestion(10), other(10), unset(10), 
	good(20), unit_test(10); 
	
	private int grade;
	
	public static int DEFAULT_GRADE = 10; 
	
	private Type(int grade) {
		this.grade = grade;
	}
	
	public int getGrade() {
		return grade;
	}
}
