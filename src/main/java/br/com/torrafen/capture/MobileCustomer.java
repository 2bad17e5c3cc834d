/*
 * Validates and normalizes a customer's name, CPF and e-mail before they are used elsewhere, and
 * turns them to and from JSON. Every instance comes out of parse, so any held value has already
 * passed the checks. The from method sends stored JSON back through parse, so saved data is
 * checked again on load, and sameAs compares the normalized forms.
 */
package br.com.torrafen.capture;

import java.io.IOException;
import java.text.Normalizer;
import java.util.Locale;

import org.json.JSONObject;

final class MobileCustomer {
    final String name;
    final String cpf;
    final String email;

    private MobileCustomer(String name, String cpf, String email) {
        this.name = name;
        this.cpf = cpf;
        this.email = email;
    }

    static MobileCustomer parse(String rawName, String rawCpf, String rawEmail) throws IOException {
        String source = rawName == null ? "" : rawName;
        // Whitespace runs, including Unicode space separators, become one space before trimming,
        // so splitting on a single space later never gives an empty part.
        String name = Normalizer.normalize(source, Normalizer.Form.NFC)
                .replaceAll("[\\s\\p{Zs}]+", " ")
                .trim();
        // The name needs at least one inner space (two parts), 3 to 160 characters, a letter
        // first, and at least 3 letters in all, e.g. "Jo A" passes with 3 letters.
        if (name.length() < 3 || name.length() > 160 || !name.contains(" ")
                || !name.matches("[\\p{L}\\p{M}][\\p{L}\\p{M} .’'\\-]*")
                || name.replaceAll("[^\\p{L}]", "").length() < 3) {
            throw new IOException("Informe seu nome completo, com nome e sobrenome.");
        }
        // Each part must hold a letter, so "Ana -" fails even though the whole-name checks pass.
        for (String part : name.split(" ")) {
            if (!part.matches(".*\\p{L}.*")) throw new IOException("Informe seu nome completo, com nome e sobrenome.");
        }

        String cpf = (rawCpf == null ? "" : rawCpf).replaceAll("[.\\-\\s]", "");
        // Eleven equal digits fail before the checksum runs, even when their check digits would
        // come out right.
        if (!cpf.matches("[0-9]{11}") || cpf.matches("([0-9])\\1{10}") || !validCpf(cpf)) {
            throw new IOException("Confira o CPF: informe os 11 números de um CPF válido.");
        }

        String email = (rawEmail == null ? "" : rawEmail).trim().toLowerCase(Locale.ROOT);
        int at = email.indexOf('@');
        // The at-sign index bounds the local part to 1–64 characters. The domain needs at least
        // one dot, and each label must start and end with a letter or digit.
        if (email.length() > 254 || at < 1 || at > 64 || at != email.lastIndexOf('@')
                || !email.matches("[a-z0-9.!#$%&'*+/=?^_`{|}~\\-]+@[a-z0-9](?:[a-z0-9\\-]*[a-z0-9])?(?:\\.[a-z0-9](?:[a-z0-9\\-]*[a-z0-9])?)+")
                || email.startsWith(".") || email.charAt(at - 1) == '.' || email.substring(0, at).contains("..")) {
            throw new IOException("Informe um e-mail válido para receber seus arquivos.");
        }
        for (String label : email.substring(at + 1).split("\\.")) {
            if (label.length() > 63) throw new IOException("Informe um e-mail válido para receber seus arquivos.");
        }
        return new MobileCustomer(name, cpf, email);
    }

    /**
     * Checks the two trailing mod-11 check digits. Digit 9 weighs the first nine digits from 10
     * down to 2, and digit 10 weighs the first ten from 11 down to 2. For example, a sum of 162
     * gives 162 % 11 = 8 and 11 − 8 = 3. Remainders 0 and 1 give 11 and 10, which both map to 0.
     */
    private static boolean validCpf(String value) {
        for (int position = 9; position <= 10; position++) {
            int sum = 0;
            for (int index = 0; index < position; index++) {
                sum += (value.charAt(index) - '0') * (position + 1 - index);
            }
            int digit = 11 - (sum % 11);
            if (digit >= 10) digit = 0;
            if (digit != value.charAt(position) - '0') return false;
        }
        return true;
    }

    boolean sameAs(MobileCustomer other) {
        return other != null && name.equals(other.name) && cpf.equals(other.cpf)
                && email.equals(other.email);
    }

    JSONObject json() throws Exception {
        return new JSONObject().put("name", name).put("cpf", cpf).put("email", email);
    }

    static MobileCustomer from(JSONObject value) throws Exception {
        if (value == null) return null;
        // getString throws if a key is missing, so a partial record fails rather than giving a
        // customer with empty fields.
        return parse(value.getString("name"), value.getString("cpf"), value.getString("email"));
    }
}
