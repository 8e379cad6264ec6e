/*
 * Runs a login on an AsyncTask: login checks its inputs, stores the callback in a static field and
 * starts a task that reads the app version and device id, calls StoreApi.login in the background
 * and passes the result to onLoginResult unchanged.
 */
package com.belritra.appclub.login;

import android.content.Context;
import android.os.AsyncTask;

import app.store.BookstandManager;
import app.store.StoreApi;

import com.belritra.appclub.ApplicationClass;

class LoginLoader {

	interface LoginCallback {
    	void onLoginStart();
		void onLoginResult(StoreApi.LoginResult result);
	}

	/**
	 * Static, so each login call replaces the callback for any task still running.
	 */
	private static LoginCallback listener;

	/**
	 * 아이디, 비밀번호로서 로그인을 진행한다.
	 * @param context Context
	 * @param user_id String
	 * @param user_password String
	 */
	void login(Context context, String user_id, String user_password, LoginCallback callback) {
		// Invalid input returns without starting a task, so neither onLoginStart nor onLoginResult
		// fires.
		if( context == null) return;
		if( user_id == null || user_id.length() < 1) return;
		if( user_password == null || user_password.length() < 1) return;

		LoginLoader.listener = callback;

		new LoginLoader.LoginTask( context, user_id, user_password).execute();
	}

	/**
	 * 비동기적으로 로그인을 진행한다.
	 */
	private static class LoginTask extends AsyncTask<Void, Void, StoreApi.LoginResult> {

		private final String email;
		private final String password;
		private final String deviceId;
		private final String appKey;

		/**
		 * Version name and device id are read here, on the thread that creates the task.
		 */
		LoginTask(Context context, String email, String password) {

			this.email = email;
			this.password = password;
			this.appKey = ApplicationClass.getVersionName();
			this.deviceId = BookstandManager.getDeviceId( context);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if( LoginLoader.listener != null)
				LoginLoader.listener.onLoginStart();
		}

		@Override
		protected StoreApi.LoginResult doInBackground(Void... params) {
			return StoreApi.login(email, password, deviceId, appKey);
		}

		/**
		 * 로그인결과를 리스너에 되돌린다.
		 * @param result LoginResult
		 */
		@Override
		protected void onPostExecute( StoreApi.LoginResult result) {
			super.onPostExecute( result);

			if( LoginLoader.listener != null)
				LoginLoader.listener.onLoginResult( result);
		}
	}
}
