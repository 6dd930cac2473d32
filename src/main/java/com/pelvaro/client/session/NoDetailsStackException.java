/*
 * StackException variant marked NoDetails; each constructor passes its arguments on and fills a
 * missing cause, error key or key parameters with null.
 */
package com.pelvaro.client.session;

import com.pelvaro.client.util.NoDetails;

public class NoDetailsStackException extends StackException implements NoDetails { 

	protected NoDetailsStackException(Exception ex)
	{
	   // Reuses the wrapped exception's message as this one's and keeps that exception as the
	   // cause.
	   super(ex.getMessage(), ex);
	}

    public NoDetailsStackException(String msg)
    {
        super(msg, null, null, null);
    }

    public NoDetailsStackException(String msg, Throwable ex)
    {
        super(msg, ex, null, null);
    }

    public NoDetailsStackException(String msg, Throwable ex, String errorKey)
    {
        super(msg, ex, errorKey, null);
    }

    public NoDetailsStackException(String msg, Throwable ex, String errorKey, Object[] errorKeyParams)
    {
        super(msg, ex, errorKey, errorKeyParams);
    }

}
