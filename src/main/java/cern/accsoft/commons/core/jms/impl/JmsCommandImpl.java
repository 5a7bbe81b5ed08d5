/*
 * Captures a reflected method and its call arguments as a serializable value. The method is
 * reduced to its name, its declaring class name and its toString() declaration, so a receiver can
 * match the call by string.
 */
package cern.accsoft.commons.core.jms.impl;

import cern.accsoft.commons.core.jms.JmsCommand;

import java.io.Serializable;
import java.lang.reflect.Method;

public class JmsCommandImpl implements Serializable, JmsCommand {
	private static final long serialVersionUID = -1672469362852538817L;

	protected String methodName;

	protected Object[] methodParams;

	protected String declaringClassName;

	protected String fullMethodDeclaration;

	public JmsCommandImpl(Method method, Object[] methodParams) {
		this.methodName = method.getName();
		this.declaringClassName = method.getDeclaringClass().getName();
		// Serializing this object fails if any argument is not serializable.
		this.methodParams = methodParams;

		// Method.toString() includes return type, parameter types and throws clause, so overloads
		// get distinct declarations.
		this.fullMethodDeclaration = method.toString();
	}

	@Override
	public String getMethodName() {
		return this.methodName;
	}

	@Override
	public String getDeclaringClassName() {
		return this.declaringClassName;
	}

	@Override
	public String getFullMethodDeclaration() {
		return this.fullMethodDeclaration;
	}

	@Override
	public Object[] getMethodParams() {
		return this.methodParams;
	}
}
