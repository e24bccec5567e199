// Stand-in for the device's key store, which cannot run under Robolectric: a small JCA provider
// named "AndroidKeyStore" with an in-memory KeyStore and an RSA KeyPairGenerator that takes an
// android.security.KeyPairGeneratorSpec, so KeyStoreManager runs unchanged. No Cipher is
// registered: encryption stays with the JDK's own providers.
package stubs.keystore;

import android.security.KeyPairGeneratorSpec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.AlgorithmParameterSpec;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import javax.security.auth.x500.X500Principal;

@SuppressWarnings("deprecation")
public final class AndroidKeyStoreProvider extends Provider {
    private static final long serialVersionUID = 1L;

    public static final String NAME = "AndroidKeyStore";

    /** Every key store instance in this class loader reads and writes this one map. */
    private static final Map<String, Entry> STORE = new ConcurrentHashMap<>();

    /**
     * Every provider instance serves the one static map, so keys last only as long as this class
     * loader, unlike the device key store, which keeps them across app restarts.
     */
    public AndroidKeyStoreProvider() {
        super(NAME, "1.0", "In-memory stand-in for the Android key store");
        putService(new Service(this, "KeyStore", NAME, KeyStoreImpl.class.getName(), null, null) {
            @Override
            public Object newInstance(Object param) {
                return new KeyStoreImpl();
            }
        });
        putService(new Service(this, "KeyPairGenerator", "RSA", RsaGenerator.class.getName(), null, null) {
            @Override
            public Object newInstance(Object param) {
                return new RsaGenerator();
            }
        });
    }

    /**
     * Registers the provider once. A provider of that name left by another class loader (an
     * earlier Robolectric sandbox) is replaced.
     */
    public static synchronized void install() {
        Provider existing = Security.getProvider(NAME);
        if (existing != null && existing.getClass() == AndroidKeyStoreProvider.class) {
            return;
        }
        if (existing != null) {
            Security.removeProvider(NAME);
        }
        Security.addProvider(new AndroidKeyStoreProvider());
    }

    private static final class Entry {
        final Key key;
        final Certificate[] chain;
        final Date created = new Date();

        Entry(Key key, Certificate[] chain) {
            this.key = key;
            this.chain = chain;
        }
    }

    /** The in-memory key store. It takes no passwords and cannot be stored to a stream. */
    public static final class KeyStoreImpl extends KeyStoreSpi {
        @Override
        public void engineLoad(InputStream stream, char[] password) throws IOException {
            if (stream != null) {
                throw new IOException("Only load(null) is supported");
            }
        }

        @Override
        public void engineLoad(KeyStore.LoadStoreParameter param) throws IOException {
            if (param != null) {
                throw new IllegalArgumentException("Only load(null) is supported");
            }
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("Cannot store the Android key store");
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            // Hands back the JDK's own RSA private key, whose encoded material can be read,
            // whereas the device key store returns a key whose getEncoded() gives null because its
            // material cannot be exported.
            Entry e = STORE.get(alias);
            return e == null ? null : e.key;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            Entry e = STORE.get(alias);
            return e == null || e.key == null || e.chain == null ? null : e.chain.clone();
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            Entry e = STORE.get(alias);
            return e == null || e.chain == null || e.chain.length == 0 ? null : e.chain[0];
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            Entry e = STORE.get(alias);
            return e == null ? null : new Date(e.created.getTime());
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
                throws KeyStoreException {
            if (!(key instanceof PrivateKey) || chain == null || chain.length == 0) {
                throw new KeyStoreException("Only a private key with its certificate chain is supported");
            }
            STORE.put(alias, new Entry(key, chain.clone()));
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain)
                throws KeyStoreException {
            throw new KeyStoreException("Encoded keys are not supported");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            STORE.put(alias, new Entry(null, new Certificate[] {cert}));
        }

        @Override
        public void engineDeleteEntry(String alias) {
            STORE.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(STORE.keySet());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return STORE.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return STORE.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            Entry e = STORE.get(alias);
            return e != null && e.key != null;
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            Entry e = STORE.get(alias);
            return e != null && e.key == null;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            for (Map.Entry<String, Entry> e : STORE.entrySet()) {
                Certificate[] chain = e.getValue().chain;
                if (chain != null && chain.length > 0 && chain[0].equals(cert)) {
                    return e.getKey();
                }
            }
            return null;
        }
    }

    /**
     * RSA key pairs from the JDK's generator, stored with a self-signed X.509 certificate under
     * the spec's alias. Needs initialize(KeyPairGeneratorSpec) before generateKeyPair().
     */
    public static final class RsaGenerator extends KeyPairGeneratorSpi {
        private KeyPairGeneratorSpec spec;
        private SecureRandom random;

        @Override
        public void initialize(int keysize, SecureRandom random) {
            throw new InvalidParameterException("Initialize with a KeyPairGeneratorSpec");
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyPairGeneratorSpec)) {
                throw new InvalidAlgorithmParameterException("Expected a KeyPairGeneratorSpec");
            }
            KeyPairGeneratorSpec s = (KeyPairGeneratorSpec) params;
            if (s.getKeystoreAlias() == null || s.getKeystoreAlias().isEmpty()) {
                throw new InvalidAlgorithmParameterException("The spec has no alias");
            }
            if (s.getKeyType() != null && !"RSA".equalsIgnoreCase(s.getKeyType())) {
                throw new InvalidAlgorithmParameterException("Only RSA is supported");
            }
            this.spec = s;
            this.random = random;
        }

        @Override
        public KeyPair generateKeyPair() {
            if (spec == null) {
                throw new IllegalStateException("Not initialized with a KeyPairGeneratorSpec");
            }
            try {
                KeyPairGenerator rsa;
                try {
                    rsa = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
                } catch (GeneralSecurityException ex) {
                    rsa = KeyPairGenerator.getInstance("RSA");
                }
                int size = spec.getKeySize() > 0 ? spec.getKeySize() : 2048;
                if (random != null) {
                    rsa.initialize(size, random);
                } else {
                    rsa.initialize(size);
                }
                KeyPair pair = rsa.generateKeyPair();
                Certificate cert = selfSignedCertificate(pair, spec);
                STORE.put(spec.getKeystoreAlias(), new Entry(pair.getPrivate(), new Certificate[] {cert}));
                return pair;
            } catch (GeneralSecurityException | IOException ex) {
                throw new IllegalStateException("Unable to generate the key pair", ex);
            }
        }
    }

    /** Builds the DER of a v3 certificate (no extensions), signs it, and parses it back. */
    private static Certificate selfSignedCertificate(KeyPair pair, KeyPairGeneratorSpec spec)
            throws GeneralSecurityException, IOException {
        // Missing subject, serial number, start and end dates get defaults here, while the
        // platform's KeyPairGeneratorSpec.Builder.build() refuses a spec that lacks any of them.
        X500Principal subject = spec.getSubjectDN() != null
                ? spec.getSubjectDN() : new X500Principal("CN=" + spec.getKeystoreAlias());
        BigInteger serial = spec.getSerialNumber() != null ? spec.getSerialNumber() : BigInteger.ONE;
        Date start = spec.getStartDate() != null ? spec.getStartDate() : new Date();
        Date end = spec.getEndDate();
        if (end == null) {
            Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            c.setTime(start);
            c.add(Calendar.YEAR, 30);
            end = c.getTime();
        }
        // sha256WithRSAEncryption, 1.2.840.113549.1.1.11, with NULL parameters
        byte[] algorithm = der(0x30, new byte[] {0x06, 0x09, 0x2A, (byte) 0x86, 0x48, (byte) 0x86,
                (byte) 0xF7, 0x0D, 0x01, 0x01, 0x0B}, new byte[] {0x05, 0x00});
        byte[] tbs = der(0x30,
                der(0xA0, der(0x02, new byte[] {2})),
                der(0x02, serial.toByteArray()),
                algorithm,
                subject.getEncoded(),
                der(0x30, time(start), time(end)),
                subject.getEncoded(),
                pair.getPublic().getEncoded());
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(pair.getPrivate());
        signer.update(tbs);
        byte[] signature = signer.sign();
        byte[] bits = new byte[signature.length + 1];
        System.arraycopy(signature, 0, bits, 1, signature.length);
        byte[] encoded = der(0x30, tbs, algorithm, der(0x03, bits));
        return CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(encoded));
    }

    /** UTCTime for 1950 to 2049, GeneralizedTime otherwise, as X.509 requires. */
    private static byte[] time(Date date) throws IOException {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.setTime(date);
        int year = c.get(Calendar.YEAR);
        boolean utc = year >= 1950 && year < 2050;
        SimpleDateFormat format = new SimpleDateFormat(utc ? "yyMMddHHmmss'Z'" : "yyyyMMddHHmmss'Z'", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return der(utc ? 0x17 : 0x18, format.format(date).getBytes("US-ASCII"));
    }

    /** One DER tag-length-value with the parts concatenated as the value. */
    private static byte[] der(int tag, byte[]... parts) throws IOException {
        ByteArrayOutputStream value = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            value.write(p);
        }
        int length = value.size();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        if (length < 0x80) {
            out.write(length);
        } else {
            byte[] len = BigInteger.valueOf(length).toByteArray();
            int skip = len[0] == 0 ? 1 : 0;
            out.write(0x80 | (len.length - skip));
            out.write(len, skip, len.length - skip);
        }
        value.writeTo(out);
        return out.toByteArray();
    }
}
