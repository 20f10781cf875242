/*
 * Describes one signed license and turns it to and from the compact binary payload that LicenseKey
 * signs and verifies. The payload holds a version, an id, a platform, buyer and owner names, issue
 * and expiry dates as epoch days, a bind mode, a host pattern list and a flag set. The date
 * helpers read the current local date, so their answers can change from one day to the next. The
 * allows and matches methods decide whether the server's addresses satisfy a SERVER-bound license.
 * encode and decode must keep the same field order, because decode reads the bytes back
 * positionally.
 */
package com.cydanex.crazychest.license;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Dates are epoch days, as used by LocalDate.ofEpochDay, and an expires value of zero or less
 * means the license never expires.
 */
public record License(int version, String id, Platform platform, String buyer, String owner, long issued, long expires,
                     Bind bind, List<String> hosts, Set<String> flags) {

    public static final int VERSION = 1;

    public static final String FLAG_UNIVERSAL = "universal";

    public enum Platform {
        SPIGOT, MONOLITH, PATREON, DIRECT, CREATOR
    }

    public enum Bind {
        NONE, SERVER, ONLINE
    }

    public boolean isUniversal() {
        return flags.contains(FLAG_UNIVERSAL);
    }

    public boolean isPerpetual() {
        return expires <= 0;
    }

    /**
     * The expiry day itself still counts as valid; the license is expired only once today's epoch
     * day is greater than expires.
     */
    public boolean isExpired() {
        return !isPerpetual() && LocalDate.now().toEpochDay() > expires;
    }

    /**
     * Returns -1 for perpetual licenses, and otherwise never goes below 0, even for a license that
     * has already expired.
     */
    public long daysLeft() {
        if (isPerpetual()) return -1;
        return Math.max(0, expires - LocalDate.now().toEpochDay());
    }

    public LocalDate issuedDate() {
        return LocalDate.ofEpochDay(issued);
    }

    public LocalDate expiryDate() {
        return isPerpetual() ? null : LocalDate.ofEpochDay(expires);
    }

    /**
     * Only a SERVER-bound license with at least one host pattern restricts anything. The first
     * non-blank address that matches any pattern grants access. Addresses and patterns are trimmed
     * and lower-cased first, so the comparison ignores case.
     */
    public boolean allows(List<String> addresses) {
        if (bind != Bind.SERVER || hosts.isEmpty()) return true;
        for (String candidate : addresses) {
            if (candidate == null || candidate.isBlank()) continue;
            String value = candidate.trim().toLowerCase(Locale.ROOT);
            for (String pattern : hosts) {
                if (matches(pattern.trim().toLowerCase(Locale.ROOT), value)) return true;
            }
        }
        return false;
    }

    /**
     * An empty pattern matches nothing, and a lone "*" matches anything. A pattern without '*'
     * must equal the value exactly. Otherwise each '*' becomes ".*" and regex metacharacters are
     * escaped. For example, "play.*" becomes "play\..*", which matches "play.net" but not
     * "playnet", because String.matches needs the whole value to match.
     */
    static boolean matches(String pattern, String value) {
        if (pattern.isEmpty()) return false;
        if (pattern.equals("*")) return true;
        if (pattern.indexOf('*') < 0) return pattern.equals(value);

        StringBuilder regex = new StringBuilder(pattern.length() + 8);
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c == '*') {
                regex.append(".*");
            } else if ("\\.[]{}()+-?^$|".indexOf(c) >= 0) {
                regex.append('\\').append(c);
            } else {
                regex.append(c);
            }
        }
        return value.matches(regex.toString());
    }

    public String describe() {
        StringBuilder text = new StringBuilder();
        text.append(id).append(" - ").append(platform.name());
        if (!owner.isBlank()) text.append(" - ").append(owner);
        if (isPerpetual()) text.append(" - perpetual");
        else text.append(" - expires on ").append(expiryDate());
        return text.toString();
    }

    /**
     * Enum values are written as ordinal bytes, so reordering Platform or Bind constants would
     * change the meaning of keys that were already issued. ByteArrayOutputStream does no real I/O,
     * so the checked IOException is rethrown unchecked.
     */
    public byte[] encode() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(128);
            DataOutputStream out = new DataOutputStream(bytes);

            out.writeByte(version);
            out.writeUTF(id);
            out.writeByte(platform.ordinal());
            out.writeUTF(buyer);
            out.writeUTF(owner);
            // The dates travel as 4-byte signed ints, and decode reads them back the same way.
            out.writeInt((int) issued);
            out.writeInt((int) expires);
            out.writeByte(bind.ordinal());

            out.writeByte(Math.min(255, hosts.size()));
            for (String host : hosts) out.writeUTF(host);

            out.writeByte(Math.min(255, flags.size()));
            for (String flag : flags) out.writeUTF(flag);

            out.flush();
            return bytes.toByteArray();
        } catch (IOException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    /**
     * Returns null instead of throwing. This covers an unknown version, an out-of-range enum
     * ordinal, and any read failure, such as an EOFException on a truncated payload. Bytes left
     * over after the flags are not checked. Flags are lower-cased, and the record receives
     * unmodifiable copies of the lists.
     */
    public static License decode(byte[] payload) {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload))) {
            int version = in.readUnsignedByte();
            if (version < 1 || version > VERSION) return null;

            String id = in.readUTF();
            Platform platform = constant(Platform.values(), in.readUnsignedByte());
            String buyer = in.readUTF();
            String owner = in.readUTF();
            long issued = in.readInt();
            long expires = in.readInt();
            Bind bind = constant(Bind.values(), in.readUnsignedByte());

            // This check is deferred until both enum bytes are read, because constant returns null
            // for an out-of-range ordinal instead of failing.
            if (platform == null || bind == null) return null;

            int hostCount = in.readUnsignedByte();
            List<String> hosts = new ArrayList<>(hostCount);
            for (int i = 0; i < hostCount; i++) hosts.add(in.readUTF());

            int flagCount = in.readUnsignedByte();
            Set<String> flags = new LinkedHashSet<>();
            for (int i = 0; i < flagCount; i++) flags.add(in.readUTF().toLowerCase(Locale.ROOT));

            return new License(version, id, platform, buyer, owner, issued, expires,
                    bind, List.copyOf(hosts), Set.copyOf(flags));
        } catch (Exception malformed) {
            return null;
        }
    }

    private static <E> E constant(E[] values, int ordinal) {
        return ordinal >= 0 && ordinal < values.length ? values[ordinal] : null;
    }
}
