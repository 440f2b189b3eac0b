/*
 * Unchecked exception that carries only a caller-supplied message, with no cause.
 */
package com.calnotor.ocp.common.exception;

public class PrebillApprovalException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public PrebillApprovalException(String errmsg)
    {
        super(errmsg);
    }
}
