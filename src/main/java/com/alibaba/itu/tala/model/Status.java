/*
 * Lists the lifecycle states an issue can take; the constants carry no data.
 */
package com.alibaba.itu.tala.model;

public enum Status {
	open, resolved, closed, reopen, reject, deferred
}
