/*
 * Static wrappers put the call services' telecom calls in one place: CallBlockService builds its
 * screening response here and hands it back through respond, while CallOutBlockService cancels
 * calls or places them unmodified.
 */
package dz.ghiyab.sms;

import android.telecom.Call;
import android.telecom.CallScreeningService;

/**
 * مغلّفات لاستدعاءات واجهة telecom المستخدمة في خدمات المكالمات.
 */
public final class ApiHelper {
	public static CallScreeningService.CallResponse.Builder newResponseBuilder() {
		return new CallScreeningService.CallResponse.Builder();
	}

	public static void respond(CallBlockService svc, Call.Details d, CallScreeningService.CallResponse r) {
		svc.respondToCall(d, r);
	}

	public static void cancelCall(CallOutBlockService svc) {
		svc.cancelCall();
	}

	public static void placeUnmodified(CallOutBlockService svc) {
		svc.placeCallUnmodified();
	}
}
