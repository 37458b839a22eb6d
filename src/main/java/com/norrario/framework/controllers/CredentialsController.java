package com.norrario.framework.controllers;

import android.accounts.AccountAuthenticatorActivity;
import android.view.KeyEvent;

import com.norrario.framework.NorrarioApplication;

/**
 * Clase que se encarga del ingreso del usuario y contraseña
 */
public abstract class CredentialsController extends AccountAuthenticatorActivity {

	/**
	 * Verifica que las credenciales son válidas
	 * 
	 * @return TRUE, si las credenciales son válidas
	 */
	protected abstract boolean checkCredentials();
	/**
	 * Realiza el proceso necesario cuando las credenciales no son válidas
	 */
	protected abstract void onSaveFail();
	/**
	 * Realiza el proceso cuando las credenciales son válidos
	 */
	protected void onSaveSuccess() {
		setResult(RESULT_OK);
		finish();
	}
	/**
	 * Realiza los procesos necesarios cuando el usuario cancela la acción.
	 */
	protected void onCancel() {
		setResult(RESULT_CANCELED);
		finish();
	}
	/**
	 * Realiza el proceso de salvado. Tipicamente se deberia llamar
	 * cuando se quiere guardar las credenciales
	 * 
	 * @param credentialsOk si se valida correctamente las credenciales
	 * se indica que se quieren guardar esos datos
	 */
	protected void onSave(boolean credentialsOk) {
		if (credentialsOk)
			onSaveSuccess();
		else
			onSaveFail();
	}
	/**
	 * Captura el evento de salida de la aplicación y muestra el
	 * dialogo de salida.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    boolean resultado;
	    if(keyCode == KeyEvent.KEYCODE_BACK){
	        NorrarioApplication app = (NorrarioApplication)getApplication();
	        app.showSystemExit(this);
	        resultado = true;
	    }else{
	        resultado = super.onKeyDown(keyCode, event);
	    }
	    return resultado;
	}
}
