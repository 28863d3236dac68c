package com.lorlarix.security;

/**
 * 보안 Bridge의 비동기 결과를 전달하는 콜백.
 */
public interface BridgeCallback {
    /**
     * Status values only. The specific failure kind travels separately in errorCode.
     */
    int SUCCESS = 0;
    int NOT_SUPPORTED = 1;
    int FAILED = 2;

    /**
     * @param status    SUCCESS, NOT_SUPPORTED, FAILED 중 하나.
     * @param errorCode 실패 종류를 나타내는 정수 코드(성공 시 0).
     */
    void onResult(int status, int errorCode, String result, String detail);
}
