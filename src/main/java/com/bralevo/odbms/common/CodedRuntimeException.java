/*
 * Exception whose stored message is an error code. getMessage turns the code into readable text
 * through ExceptionCommon, getErrorCode returns the raw code, and subclasses register message
 * bundles through addExceptionResource.
 */
package com.bralevo.odbms.common;

/**
 * Runtime exception whose message is an error code, optionally with
 * arguments. The readable message is looked up through ExceptionCommon;
 * if no lookup is found, the class name and the code are used instead.
 */
public class CodedRuntimeException extends RuntimeException {

    private final Object[] _arguments;

    public CodedRuntimeException() {
        _arguments = null;
    }

    public CodedRuntimeException(String message) {
        super(message);
        _arguments = null;
    }

    public CodedRuntimeException(String message, Object[] arguments) {
        super(message);
        // The array is cloned so later changes to the caller's array don't alter the arguments
        // used to format the message.
        _arguments = (arguments == null) ? null : arguments.clone();
    }

    public CodedRuntimeException(Throwable cause) {
        // The cause's toString becomes the stored message, so getErrorCode returns that text.
        super(cause.toString(), cause);
        _arguments = null;
    }

    public CodedRuntimeException(String message, Throwable cause) {
        super(message, cause);
        _arguments = null;
    }

    public CodedRuntimeException(String message, Object[] arguments, Throwable cause) {
        super(message, cause);
        _arguments = (arguments == null) ? null : arguments.clone();
    }
    
    /**
     * Being final, subclasses keep this lookup. getClass gives the runtime subclass, so messages
     * are looked up by the type actually thrown.
     */
    public final String getMessage() {
        String supermsg = super.getMessage();
        Class clazz = getClass();
        String msg;
        if (_arguments == null) {
            msg = ExceptionCommon.getMessage(clazz, supermsg);
        } else {
            msg = ExceptionCommon.getMessage(clazz, supermsg, _arguments);
        }
        // Fallback when no text is found: a class pkg.Foo with code E1 yields "pkg.Foo: E1", and a
        // null code yields just "pkg.Foo".
        if (msg == null) {
            String className = clazz.getName();
            msg = supermsg != null ? className + ": " + supermsg : className;            
        }
        
        return msg;
    }

    /**
     * Returns the same text as getMessage.
     */
    public final String getLocalizedMessage() {
        return getMessage();
    }

    public final String getErrorCode() {
        return super.getMessage();
    }

	protected static void addExceptionResource(Class name_space,
	        String messageResourceBundleName) {
	    ExceptionCommon.addExceptionResource(name_space, messageResourceBundleName);
	}
    
}
