/*
 * Signals a maintenance reply; the request URL is a public field and the raw body is read through
 * getHttpBody.
 */
package com.lanretix.auoneshopping.service;

public class MaintenanceException extends Exception
{
    private static final long serialVersionUID = 1L;
    public String url;
    String body;

    public MaintenanceException(String url, String body)
    {
        this.url = url;
        this.body = body;
    }

    public String getHttpBody()
    {
        return body;
    }
}
