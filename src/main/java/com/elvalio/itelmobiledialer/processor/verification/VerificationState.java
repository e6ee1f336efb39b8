package com.elvalio.itelmobiledialer.processor.verification;

public final class VerificationState {
	int status;// response would be 0 for failed ,1 for success
	int requestType;  // 0 = phone, 1 = email
	String contact;
	boolean responseReceived;				//Response received?
	String nonce;
	int stage;  // 1 = first status, 2 = second status
	String code;
}
