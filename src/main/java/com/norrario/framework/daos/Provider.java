package com.norrario.framework.daos;

public class Provider {
    // Valores correspondientes a cada uno de los provider
    public static final int URL_CON = 0;
    public static final int HTTP_CON = 1;
    public static final int HTTP_CACHED = 2;
    public static final int HTTPSERVER_CON = 4;
}
