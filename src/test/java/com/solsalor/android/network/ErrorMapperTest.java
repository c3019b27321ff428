/*
 * Checks how ErrorMapper turns HTTP status codes into ErrorType values. Without an endpoint map,
 * its built-in defaults apply; a map given to setErrorCodes overrides them code by code.
 */
package com.solsalor.android.network;

import static org.junit.Assert.assertEquals;

import com.solsalor.android.network.ErrorMapper.ErrorType;

import java.util.HashMap;

import org.junit.Test;

public class ErrorMapperTest {

    @Test
    public void defaultsApplyWithoutAnEndpointMap() {
        ErrorMapper mapper = new ErrorMapper();
        assertEquals(ErrorType.UNAUTHORIZED, mapper.getErrorType(422));
        assertEquals(ErrorType.BAD_REQUEST, mapper.getErrorType(400));
        assertEquals(ErrorType.NOT_FOUND, mapper.getErrorType(404));
        // A code with no default, 500 here, falls to UNKNOWN.
        assertEquals(ErrorType.UNKNOWN, mapper.getErrorType(500));
    }

    @Test
    public void endpointMapWinsAndFallsBackToDefaults() {
        ErrorMapper mapper = new ErrorMapper();
        HashMap<Integer, ErrorType> map = new HashMap<>();
        map.put(422, ErrorType.BAD_PASSWORD);
        map.put(409, ErrorType.EMAIL_IN_USE);
        mapper.setErrorCodes(map);
        // 422 comes from the map over its default. 404 is not in the map, so its default still
        // applies. 413 is in neither, so it gives UNKNOWN.
        assertEquals(ErrorType.BAD_PASSWORD, mapper.getErrorType(422));
        assertEquals(ErrorType.EMAIL_IN_USE, mapper.getErrorType(409));
        assertEquals(ErrorType.NOT_FOUND, mapper.getErrorType(404));
        assertEquals(ErrorType.UNKNOWN, mapper.getErrorType(413));
    }
}
