package com.tencent.liteav.basic.egl;

import java.io.IOException;

import static player.bridge.Decoder.decode;

public class EglException extends IOException
{
    private static final long serialVersionUID = 2723743254380545567L;

    private final int mErrorCode;
    private final String mErrorMessage;


    public EglException(int errorCode)
    {
        this(errorCode, null);
    }

    public EglException(int errorCode, String errorMessage)
    {
        super();
        mErrorCode = errorCode;
        mErrorMessage = errorMessage;
    }

    @Override
    public String getMessage()
    {
        return mErrorMessage != null ? decode("") + mErrorCode + mErrorMessage : decode("") + mErrorCode;
    }
}
