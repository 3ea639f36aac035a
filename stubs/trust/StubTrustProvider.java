/*
 * Stand-in trust for the stand-in servers of stubs/ (not part of the app). The app trusts only the
 * operator's certificate that it embeds, whose private key can't be had. This provider, registered
 * by stubs/java.security as the default TrustManagerFactory algorithm "StubPKIX", adds the
 * stand-in servers' certificate (from the key store that -Dstub.keystore names) to the key store
 * that the app hands in, and hands on to the JDK's PKIX trust managers. Given no key store, it
 * starts from the JDK's own trusted certificates.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.Provider;
import java.util.Collections;

import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.TrustManagerFactorySpi;

public class StubTrustProvider extends Provider {

    public StubTrustProvider() {
        super("StubTrust", "1.0", "Trusts the stand-in servers' certificate besides the given ones");
        put("TrustManagerFactory.StubPKIX", Factory.class.getName());
    }

    public static class Factory extends TrustManagerFactorySpi {
        private final TrustManagerFactory pkix;

        public Factory() throws Exception {
            pkix = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
        }

        @Override
        protected void engineInit(KeyStore given) throws java.security.KeyStoreException {
            try {
                KeyStore trusted = KeyStore.getInstance("PKCS12");
                trusted.load(null, null);
                if (given == null) {
                    given = load(new File(System.getProperty("java.home"), "lib/security/cacerts"), null);
                }
                for (String alias : Collections.list(given.aliases())) {
                    if (given.isCertificateEntry(alias)) {
                        trusted.setCertificateEntry(alias, given.getCertificate(alias));
                    }
                }
                KeyStore stub = load(new File(System.getProperty("stub.keystore")), "stubpass".toCharArray());
                trusted.setCertificateEntry("stand-in servers", stub.getCertificate("stub"));
                pkix.init(trusted);
            } catch (java.security.KeyStoreException e) {
                throw e;
            } catch (Exception e) {
                throw new java.security.KeyStoreException(e);
            }
        }

        private static KeyStore load(File file, char[] password) throws Exception {
            KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
            try (InputStream in = new FileInputStream(file)) {
                store.load(in, password);
            }
            return store;
        }

        @Override
        protected void engineInit(ManagerFactoryParameters parameters) throws java.security.InvalidAlgorithmParameterException {
            pkix.init(parameters);
        }

        @Override
        protected TrustManager[] engineGetTrustManagers() {
            return pkix.getTrustManagers();
        }
    }
}
