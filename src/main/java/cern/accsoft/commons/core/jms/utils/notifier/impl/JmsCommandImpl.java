/*
 * Captures a reflected method call as serializable data: the method name, the declaring class
 * name, the full Method.toString() declaration and the argument array. The call can then travel
 * inside a Jms message and be matched to a local method on the receiving side.
 */
package cern.accsoft.commons.core.jms.utils.notifier.impl;

import cern.accsoft.commons.core.jms.JmsCommand;

import java.io.Serializable;
import java.lang.reflect.Method;

public class JmsCommandImpl implements Serializable, JmsCommand {

	private static final long serialVersionUID = -1672469362852538817L;

	protected String methodName;

	/**
	 * The array given to the constructor is kept by reference; its elements must be serializable
	 * for the command to be sent.
	 */
	protected Object[] methodParams;

	protected String declaringClassName;

	protected String fullMethodDeclaration;
	
	public JmsCommandImpl(Method method, Object[] methodParams) {
		methodName = method.getName();
		declaringClassName = method.getDeclaringClass().getName();
		this.methodParams = methodParams;
		// The full declaration is used by the client to look up the method to invoke
		fullMethodDeclaration = method.toString();
	}

	public String getMethodName() {
		return methodName;
	}

	public String getDeclaringClassName() {
		return declaringClassName;
	}
	
	public String getFullMethodDeclaration() {
		return fullMethodDeclaration;
	}

	public Object[] getMethodParams() {
		return methodParams;
	}

}
