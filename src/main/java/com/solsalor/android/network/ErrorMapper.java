/*
 * Turns HTTP status codes into ErrorType values. A caller-supplied map is checked first, then a
 * small built-in default map, and UNKNOWN is returned when neither holds the code.
 */
package com.solsalor.android.network;

import android.annotation.SuppressLint;

import java.net.HttpURLConnection;
import java.util.HashMap;

public class ErrorMapper {
	public enum ErrorType {
		UNKNOWN, UNAUTHORIZED, BAD_REQUEST, NOT_FOUND,
		FOLDER_HAS_ITEMS, SUBCOMMENT_NOT_ALLOWED, GROUP_HAS_MEMBERS, GROUP_NEED_OWNER,
		EMAIL_IN_USE, NICK_IN_USE,
		EMAIL_NOT_FOUND,
		BAD_PASSWORD,
		CONFLICT,
		PAYMENT_SUBSCRIPTION_ALREADY_ACTIVE,
		PAYMENT_INVALID_CARD,
		NO_SPACE_IN_CLOUD,
		FILE_TO_BIG,
		INVALID_PRINT_PROFILE,
		THINGIVERSE_EXCEPTION,
		FREE_SUBSCRIPTION_ALREADY_USED
		
	}
	
	/**
	 * Null until setErrorCodes is called, and then only the built-in defaults apply.
	 */
	private HashMap<Integer, ErrorType> errorCodes = null;
	
	
	public void setErrorCodes(HashMap<Integer, ErrorType> errorCodes) {
		this.errorCodes = errorCodes;
	}
	
	/**
	 * For example, with a custom map {409 -> CONFLICT}, 409 gives CONFLICT, 404 falls back to
	 * NOT_FOUND, and 500 gives UNKNOWN.
	 */
	public ErrorType getErrorType(int errorCode) {
		if (errorCodes != null)
			if (errorCodes.containsKey(errorCode))
				return errorCodes.get(errorCode);
			else {
				if (createDefaultErrorCodes().containsKey(errorCode))
					return createDefaultErrorCodes().get(errorCode);
				
				return ErrorType.UNKNOWN;
			}
		
		if (createDefaultErrorCodes().containsKey(errorCode))
			return createDefaultErrorCodes().get(errorCode);
		
		return ErrorType.UNKNOWN;
	}
	
	
	/**
	 * Built fresh on each call: 422 maps to UNAUTHORIZED, 400 to BAD_REQUEST, 404 to NOT_FOUND.
	 */
	@SuppressLint("UseSparseArrays")
	private static HashMap<Integer, ErrorType> createDefaultErrorCodes() {
		HashMap<Integer, ErrorType> map = new HashMap<>();
		map.put(422, ErrorType.UNAUTHORIZED);
		map.put(HttpURLConnection.HTTP_BAD_REQUEST, ErrorType.BAD_REQUEST);
		map.put(HttpURLConnection.HTTP_NOT_FOUND, ErrorType.NOT_FOUND);
		
		return map;
	}
	
}
