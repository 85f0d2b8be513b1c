package com.lanretix.auoneshopping.service;

/**
 * APIで不正発生時に投げられるException
 *  
 */
public class ApiFaultException extends Exception
{
    private static final long serialVersionUID = 1L;

    /** HTTP Body */
    String body;

    /** エラーID */
    String errorId;
    
    /**
     * コンストラクタ
     */
    public ApiFaultException()
    {
    }
    
    /**
     * コンストラクタ
     * 
     * @param msg 例外メッセージ
     */
    public ApiFaultException(String msg)
    {
        // All constructors chain to the three-argument one, so body and errorId default to null.
        this(msg, null);
    }

    /**
     * コンストラクタ
     * 
     * @param msg 例外メッセージ
     * @param body HTTP Body
     */
    public ApiFaultException(String msg, String body)
    {
        this(msg, body, null);
    }
    
    /**
     * コンストラクタ
     * @param msg 例外メッセージ
     * @param body HTTP Body
     * @param errorId エラーID
     */
    public ApiFaultException(String msg, String body, String errorId)
    {
        super(msg);
        this.body = body;
        this.errorId = errorId;
    }

    /**
     * 
     * @return HTTP Body
     */
    public String getHttpBody()
    {
        return body;
    }
    
    /**
     * @return エラーID
     */
    public String getErrorId()
    {
        // onApiFault in ApiCallUtil4Activity looks this id up as a string resource name. It is
        // null when no error id was found.
        return errorId;
    }
}
