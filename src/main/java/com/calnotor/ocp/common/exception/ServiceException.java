package com.calnotor.ocp.common.exception;

/**
 * 服务异常: 错误码, 消息格式({0}..)与参数
 */
public class ServiceException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final String errorCode;
    private final Object[] errorArgs;
    private String group;

    public ServiceException(String errorCode, String message, Object... errorArgs) {
        super(message);
        this.errorCode = errorCode;
        this.errorArgs = errorArgs;
    }

    public static ServiceException newGroupServiceException(String group, String errorCode, String message, Object... errorArgs) {
        ServiceException ex = new ServiceException(errorCode, message, errorArgs);
        ex.group = group;
        return ex;
    }

    public String getErrorCode() { return errorCode; }
    public Object[] getErrorArgs() { return errorArgs; }
    public String getGroup() { return group; }
}
