/*
 * Adds nothing to SimpleSubject except a public constructor passing its SubjectType.
 */
package com.fenveto.hamfinder.Subjects;

import com.fenveto.hamfinder.Broker.SubjectType;

public class StateSubject extends SimpleSubject {
	public StateSubject(SubjectType classifier){
		super(classifier);
	}
}
