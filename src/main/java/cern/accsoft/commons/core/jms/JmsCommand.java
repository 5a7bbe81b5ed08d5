/*
 * Describes one recorded method call by its declaring class, name, full declaration and arguments.
 */
package cern.accsoft.commons.core.jms;

public interface JmsCommand {
	String getMethodName();

	String getDeclaringClassName();

	String getFullMethodDeclaration();

	Object[] getMethodParams();
}
