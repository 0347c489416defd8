/*
 * A checked exception that carries only a message and always reports an empty stack trace.
 */
package br.com.zenronor.sarandroid;

public class WarningException extends Exception
{
	private static final long serialVersionUID = 1L;
	
	public WarningException(String message)
	{
		super(message);
	}
	
	@Override
	public StackTraceElement[] getStackTrace()
	{
		return new StackTraceElement[0];
	}
}
