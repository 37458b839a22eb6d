package com.norrario.framework.controllers;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.norrario.framework.wsl.model.UserInfoManager;

public abstract class SplashController extends Activity {
    protected static final long TIME_SPLASH = 1000;
    protected Thread mThread;
    protected Handler mHandler;
    protected Intent mIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                startActivity(mIntent);
                finish();
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mThread != null) {
            try {
                mThread.interrupt();
                mThread = null;
            } catch (Exception e) {
            }
        }
        // The thread is prepared here but not started
        mThread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // Wait given period of time
                    Thread.sleep(TIME_SPLASH);
                } catch (InterruptedException ex) {
                }
                mHandler.sendEmptyMessage(0);
            }
        });
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        new LoginAnim().execute();
    }

    /**
     * Verifica si la aplicacion es la primera vez que ejecuta
     * 
     * @return TRUE si la aplicacion primera vez se ejecuta
     */
    protected boolean isFirstRun() {
        return UserInfoManager.isFirstRun(getApplicationContext());
    }

    /**
     * Verifica si el usuario selecciono recordar el login
     * 
     * @return TRUE si el usuario quiere que se recuerde el login
     */
    protected boolean rememberLogin() {
        return UserInfoManager.getRememberLogin(SplashController.this);
    }

    /**
     * Realiza todo lo necesario para una primera ejecucion.
     */
    protected abstract void doFirstRun();

    /**
     * Realiza todo lo necesario cuando la aplicacion se ejecuta y no es la
     * primera vez.
     */
    protected abstract void doRun();

    /**
     * Muestra la pantalla para logearse
     */
    protected abstract void showLoginScreen();

    /**
     * Hilo que muestra la animación de login
     * 
     */
    class LoginAnim extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            try {
                Thread.sleep(2000L);
            } catch (InterruptedException e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (isFirstRun()) {
                doFirstRun();
            } else if (rememberLogin()) {
                doRun();
            } else {
                showLoginScreen();
            }
        }

    }
}
