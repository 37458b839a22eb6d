/*
 * Stand-in for the app's backend (a server that can't be had), written from the app's callers:
 * starts Backend with a seed file and serves until stopped.
 *
 * Run from the project folder, as root (port 443):
 *   java -cp target/classes:<gson jar> standin.backend.Main stubs/standin/seed.json
 * The key store is read from stubs/standin/keystore.p12 (-Dstandin.keystore=... to change it).
 * The app's JVM reaches it by its host names with
 *   -Djdk.net.hosts.file=stubs/standin/hosts -Djavax.net.ssl.trustStore=stubs/standin/truststore.p12
 *   -Djavax.net.ssl.trustStorePassword=changeit -Djavax.net.ssl.trustStoreType=PKCS12
 *
 * The key store and trust store were made once, in stubs/standin, with:
 *   keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 36500 \
 *     -dname "CN=Stand-in backend" -ext "SAN=dns:api.voicemail.example,dns:vvm.provider.example,\
 *     dns:voicemail.example,dns:portal.voicemail.example,dns:vvm.operator.example,dns:vvm-test.example,\
 *     dns:terms.example,dns:www.operator.example,dns:password-recovery.example,dns:voicemail-help.example,\
 *     dns:faq.example,dns:support.example,dns:help.example,dns:samplesyncadapter2.appspot.com,\
 *     dns:metrics.tracking.example,dns:smetrics.tracking.example,dns:localhost,ip:127.0.0.1" \
 *     -keystore keystore.p12 -storetype PKCS12 -storepass changeit -keypass changeit
 *   keytool -exportcert -alias standin -keystore keystore.p12 -storepass changeit -file standin.crt
 *   keytool -importcert -noprompt -alias standin -file standin.crt -keystore truststore.p12 \
 *     -storetype PKCS12 -storepass changeit
 * (the SAN list is one argument, without the line breaks).
 */
package standin.backend;

import java.nio.file.Paths;

import standin.backend.State.Account;

public class Main {

	public static void main(String[] args) throws Exception {
		if (args.length != 1) {
			System.err.println("usage: standin.backend.Main <seed.json>");
			System.exit(2);
		}
		Backend backend = Backend.start(Paths.get(args[0]));
		Backend.log("serving https://127.0.0.1:443 from " + args[0]);
		for (Account a : backend.state().accounts())
			Backend.log("account " + a.number + " (" + a.statusCode() + "): " + a.voicemails.size()
					+ " voicemails, " + a.greetings.size() + " greetings, " + a.contacts.size() + " contacts");
		// serves until the process is stopped
		Thread.currentThread().join();
	}
}
