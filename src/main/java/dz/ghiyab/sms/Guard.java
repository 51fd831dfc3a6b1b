/*
 * Decides whether the installed app passes an integrity check. ok returns true only when one
 * signing certificate and the bundled public/index.html both give SHA-256 hashes equal to the two
 * fixed lowercase hex strings. Any exception, such as a missing asset, makes the check fail.
 */
package dz.ghiyab.sms;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;

import java.io.InputStream;
import java.security.MessageDigest;

/**
 * يتحقق من أصالة التطبيق: بصمة شهادة التوقيع وبصمة public/index.html.
 */
final class Guard {
	private static final String CERT =
		"27686bd2aa23e87edb525bf62e6d1751b48b6f594c8bc3be11ef2ad8cd1af541";
	private static final String WEB =
		"0b482202d141c8b106c69ee78ea53975b98cf9ed26fc3b2f5721bb4828528811";

	private Guard() {}

	static boolean ok(Context c) {
		try {
			return certOk(c)
				&& WEB.equals(sha(c.getAssets().open("public/index.html")));
		} catch (Exception e) {
			return false; // أي خطأ يُعتبر فشلاً
		}
	}

	private static boolean certOk(Context c) throws Exception {
		PackageManager pm = c.getPackageManager();
		Signature[] sigs;
		if (Build.VERSION.SDK_INT >= 28) {
			PackageInfo pi = pm.getPackageInfo(c.getPackageName(),
				PackageManager.GET_SIGNING_CERTIFICATES);
			SigningInfo si = pi.signingInfo;
			// With several signers, the current content signers are checked; with one, the whole
			// certificate history is checked, so any certificate in its rotation lineage can
			// match.
			sigs = si.hasMultipleSigners() ? si.getApkContentsSigners()
				: si.getSigningCertificateHistory();
		} else {
			sigs = pm.getPackageInfo(c.getPackageName(),
				PackageManager.GET_SIGNATURES).signatures;
		}
		if (sigs == null) return false;
		for (Signature s : sigs) {
			byte[] d = MessageDigest.getInstance("SHA-256")
				.digest(s.toByteArray());
			if (CERT.equals(hex(d))) return true;
		}
		return false;
	}

	private static String sha(InputStream in) throws Exception {
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		byte[] buf = new byte[65536];
		int n;
		try {
			while ((n = in.read(buf)) > 0) md.update(buf, 0, n);
		} finally {
			in.close();
		}
		return hex(md.digest());
	}

	private static String hex(byte[] d) {
		StringBuilder sb = new StringBuilder();
		// Each byte becomes two lowercase hex digits, so a 32-byte digest yields the 64-character
		// form used by the constants.
		for (byte b : d) sb.append(String.format("%02x", b));
		return sb.toString();
	}

	/** صفحة حجب بديلة للنسخة غير الأصلية. */
	static final String BLOCKED =
		"<html dir='rtl'><body style='font-family:sans-serif;background:#0f6b4f;"
		+ "color:#fff;display:flex;align-items:center;justify-content:center;"
		+ "height:100vh;margin:0;text-align:center'><div style='padding:24px'>"
		+ "<h2>نسخة غير أصلية</h2>"
		+ "<p>هذه النسخة من تطبيق حضوري معدّلة أو غير موقّعة من Acme Apps.</p>"
		+ "<p>حمّل النسخة الأصلية من www.acme.example<br>واتساب: 0700 00 00 00</p>"
		+ "</div></body></html>";
}
