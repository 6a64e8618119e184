/*
 * Parses an IPv6 address, with optional '::' compression, an optional dotted IPv4 tail and an
 * optional '/n' prefix length, into a 128-bit unsigned value plus two masks, and compares the
 * address ranges these describe. The constructor validates and normalizes the text into m_address,
 * m_prefixLength (top n bits set) and m_prefixLengthNegated (low 128 - n bits set), throwing
 * IllegalArgumentException for malformed input. Each comparison method derives a range's first
 * address as address AND mask and its last address as that OR the host mask, then compares those
 * bounds. Because equals and hashCode also use only these bounds, addresses that differ just in
 * host bits under the same prefix are equal.
 */
package com.belbeno.assessment.policy.plugin.oval.entity;

import java.math.BigInteger;
import java.util.Scanner;

import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * <p>
 * Represents a state IPv6 address value.
 * </p>
 */
public class OvalEntityStateIPv6AddressValue {

    /**
     * Parsing runs in a fixed order: split off the prefix at the first '/', split off a dotted
     * IPv4 tail at the last ':', parse hextets into head bytes (before '::') and tail bytes (after
     * it), add the IPv4 octets to whichever array is current, join head, zero fill and tail into
     * 16 bytes, then build the masks. Every rejection reports the whole original string.
     */
    public OvalEntityStateIPv6AddressValue(final String address) {
        String ipv6Address;
        String ipv6PrefixLength;
        String ipv6AddressCanonicalized;
        String ipv4Address;

        byte[] ipv6AddressHeadArray = null;
        byte[] ipv6AddressTailArray = null;
        int ipv6AddressHeadArrayLength;
        int ipv6AddressTailArrayLength;
        final int maximumIndex;
        int compressionIndex;
        Scanner ipv6AddressScanner;

        int ipv6AddressArrayIndex;
        byte[] ipv6AddressArray;

        byte[] ipv6PrefixLengthArray;
        byte[] ipv6PrefixLengthNegatedArray;
        BigInteger ipv6PrefixLengthValue;
        BigInteger ipv6PrefixLengthNegatedValue;
        short ipv6PrefixLengthOnes;
        short ipv6PrefixLengthZeroes;

        final int ipv4AddressMaximumIndex = 4;
        Short ipv4OctetValue;
        Integer ipv6OctetHextetValue;

        int index;
        String token;
        boolean found;
        Scanner ipv4AddressScanner;

        // Validate slashes in IP address.
        final int slashIndex = address.indexOf("/");

        // Only the first '/' splits; anything after it, including a further '/', becomes the
        // prefix text and then fails the numeric parse below.
        if(slashIndex != -1) {
            // Extract the IP and Prefix components.
            ipv6Address = address.substring(0, slashIndex);

            try {
                ipv6PrefixLength = address.substring(slashIndex + 1);
            }
            catch(final IndexOutOfBoundsException exception) {
                throw getInvalidAddressException(address);
            }
            // An input such as '1::/' leaves an empty prefix, which is rejected here rather than
            // treated as absent.
            if(ipv6PrefixLength.isEmpty()) {
                throw getInvalidAddressException(address);
            }
        }
        else {
            ipv6Address = address;
            // An empty prefix string marks that no prefix was given, which later selects the
            // single-address masks.
            ipv6PrefixLength = "";
        }

        // Validate colons in IP address.
        if(ipv6Address.startsWith(":") && !ipv6Address.startsWith("::")) {
            throw getInvalidAddressException(address);
        }
        if(ipv6Address.endsWith(":") && !ipv6Address.endsWith("::")) {
            throw getInvalidAddressException(address);
        }

        // Determine if an IPv4 component exists in the IPv6 address.
        final int dotIndex = ipv6Address.indexOf(".");

        // Any dot marks an IPv4 tail, and the split is made at the last colon.
        if(dotIndex != -1) {

            // Extract the IPv6 and IPv4 components.
            final int lastColonIndex = ipv6Address.lastIndexOf(":");

            ipv6AddressCanonicalized = ipv6Address.substring(0, lastColonIndex + 1);

            try {
                ipv4Address = ipv6Address.substring(lastColonIndex + 1);
            }
            catch(final IndexOutOfBoundsException exception) {
                throw getInvalidAddressException(address);
            }
            // Text such as '1.2::' contains a dot but nothing after its last colon, so it is
            // rejected.
            if(ipv4Address.isEmpty()) {
                throw getInvalidAddressException(address);
            }
        }
        else {
            ipv6AddressCanonicalized = ipv6Address;
            ipv4Address = "";
        }

        // Validate dots in the IPv4 address component.
        if(ipv4Address.startsWith(".") || ipv4Address.endsWith(".")) {
            throw getInvalidAddressException(address);
        }

        // Validate and parse the IPv6 address.
        ipv6AddressScanner = new Scanner(ipv6AddressCanonicalized);
        // Head collects bytes before '::' and tail collects bytes after it; each holds up to 16
        // bytes, and the two lengths count how many are used.
        ipv6AddressHeadArray = new byte[16];
        ipv6AddressTailArray = new byte[16];
        ipv6AddressHeadArrayLength = 0;
        ipv6AddressTailArrayLength = 0;
        // A dotted IPv4 tail supplies 32 bits, the size of two hextets, so only six hextet slots
        // remain.
        maximumIndex = !ipv4Address.isEmpty() ? 8 - 2 : 8;
        // -1 means no '::' has been seen yet; otherwise this holds the slot index where the empty
        // token appeared, and it decides whether later values go to head or tail.
        compressionIndex = -1;

        // Splitting on a single ':' yields an empty token where two colons are adjacent, which is
        // how '::' is detected; '1:2::3' gives '1', '2', '', '3'.
        ipv6AddressScanner.useDelimiter(":");

        for(index = 0; index < maximumIndex; index ++) {
            // Determine if there are more hextets.
            if(ipv6AddressScanner.hasNext()) {
                try {
                    token = ipv6AddressScanner.next();

                    // Check if the Hextets are compressed.
                    if(token.isEmpty()) {
                        // A second empty token means a second '::' or three adjacent colons, as in
                        // '1:::2', and is rejected.
                        if(compressionIndex != -1) {
                            throw getInvalidAddressException(address);
                        }

                        compressionIndex = index;
                    }
                    else {
                        // Validate the Hextet.
                        ipv6OctetHextetValue = Integer.valueOf(token, 16);
                        if(ipv6OctetHextetValue < 0 || ipv6OctetHextetValue > 65535) {
                            throw getInvalidAddressException(address);
                        }

                        // Check which internal IPv6 address array to include
                        // this value into.
                        if(compressionIndex == -1) {
                            // Each hextet is stored big-endian as two bytes, so 'abcd' becomes
                            // 0xab then 0xcd.
                            ipv6AddressHeadArray[ipv6AddressHeadArrayLength++] = (byte) ((ipv6OctetHextetValue >> 8) & 0xff);
                            ipv6AddressHeadArray[ipv6AddressHeadArrayLength++] = (byte) (ipv6OctetHextetValue & 0xff);
                        }
                        else {
                            ipv6AddressTailArray[ipv6AddressTailArrayLength++] = (byte) ((ipv6OctetHextetValue >> 8) & 0xff);
                            ipv6AddressTailArray[ipv6AddressTailArrayLength++] = (byte) (ipv6OctetHextetValue & 0xff);
                        }
                    }
                }
                catch(final NumberFormatException exception) {
                    throw getInvalidAddressException(address);
                }
            }
            else {
                // Running out of tokens is allowed only when '::' will fill the missing hextets;
                // '1:2:3' without compression is rejected.
                if(compressionIndex == -1) {
                    throw getInvalidAddressException(address);
                }

                break;
            }
        }

        // Tokens left after every slot is used mean too many groups, for example nine hextets, or
        // seven hextets before an IPv4 tail.
        if(ipv6AddressScanner.hasNext()) {
            throw getInvalidAddressException(address);
        }

        if(!ipv4Address.isEmpty()) {
            // Validate the IPv4 address component.
            ipv4AddressScanner = new Scanner(ipv4Address);

            // The dot is a regex metacharacter, so the delimiter is escaped; exactly four octets
            // are required.
            ipv4AddressScanner.useDelimiter("\\.");

            for(index = 0; index < ipv4AddressMaximumIndex; index++) {
                // Determine if there are more octets.
                if(ipv4AddressScanner.hasNext()) {
                    try {
                        token = ipv4AddressScanner.next();
                        // Octets are parsed as decimal, so '1a' throws and '300' parses but fails
                        // the 0 to 255 range check.
                        ipv4OctetValue = Short.valueOf(token);

                        if(ipv4OctetValue < 0 || ipv4OctetValue > 255) {
                            throw getInvalidAddressException(address);
                        }

                        // Check which internal IPv6 address array to include
                        // this value into.
                        if(compressionIndex == -1) {
                            ipv6AddressHeadArray[ipv6AddressHeadArrayLength++] = ipv4OctetValue.byteValue();
                        }
                        else {
                            ipv6AddressTailArray[ipv6AddressTailArrayLength++] = ipv4OctetValue.byteValue();
                        }
                    }
                    catch(final NumberFormatException exception) {
                        throw getInvalidAddressException(address);
                    }
                }
                else {
                    // Fewer than four octets, such as '1.2.3', ends the scanner early and is
                    // rejected.
                    throw getInvalidAddressException(address);
                }
            }

            if(ipv4AddressScanner.hasNext()) {
                throw getInvalidAddressException(address);
            }
        }

        // Compute the IPv6 normalized internal address.
        ipv6AddressArray = new byte[16];
        ipv6AddressArrayIndex = 0;

        // Head and tail together must fit in 16 bytes, and when '::' is present they must leave at
        // least one byte for it to stand for.
        if(ipv6AddressHeadArrayLength + ipv6AddressTailArrayLength > ipv6AddressArray.length) {
            throw getInvalidAddressException(address);
        }

        if(compressionIndex != -1 && ipv6AddressHeadArrayLength + ipv6AddressTailArrayLength + 1 > ipv6AddressArray.length) {
            throw getInvalidAddressException(address);
        }

        // The three loops lay out head bytes, then 16 - head - tail zero bytes in place of '::',
        // then tail bytes; '1:2::3' becomes 00 01 00 02, ten zeros, 00 03.
        for(index = 0; index < ipv6AddressHeadArrayLength; index++) {
            ipv6AddressArray[ipv6AddressArrayIndex++] = ipv6AddressHeadArray[index];
        }

        for(index = 0; index < ipv6AddressArray.length - ipv6AddressTailArrayLength - ipv6AddressHeadArrayLength; index++) {
            ipv6AddressArray[ipv6AddressArrayIndex++] = 0;
        }

        for(index = 0; index < ipv6AddressTailArrayLength; index++) {
            ipv6AddressArray[ipv6AddressArrayIndex++] = ipv6AddressTailArray[index];
        }

        // Signum 1 reads the 16 bytes as an unsigned big-endian value, so addresses with the top
        // bit set stay positive and compare by magnitude.
        m_address = new BigInteger(1, ipv6AddressArray);

        if(!ipv6PrefixLength.isEmpty()){
            // Validate the IP prefix length.
            try {
                // ipv6PrefixLengthZeroes receives the prefix length n itself, parsed as decimal.
                ipv6PrefixLengthZeroes = Short.valueOf(ipv6PrefixLength);
            }
            catch(final NumberFormatException exception) {
                throw getInvalidAddressException(address);
            }

            if(ipv6PrefixLengthZeroes < 0 || ipv6PrefixLengthZeroes > 128) {
                throw getInvalidAddressException(address);
            }

            // The derived value is 127 - n, the highest host bit: the first loop sets bits 127
            // down to 128 - n and the second sets bits 127 - n down to 0. For n = 64 that is 63,
            // giving bits 127..64 in the mask and 63..0 in its negation; n = 128 gives -1 and a
            // zero negation; n = 0 gives a zero mask.
            ipv6PrefixLengthOnes = (short) (128 - ipv6PrefixLengthZeroes - 1);

            ipv6PrefixLengthValue = BigInteger.ZERO;
            ipv6PrefixLengthNegatedValue = BigInteger.ZERO;

            for(index = 127; index > ipv6PrefixLengthOnes; index--) {
                ipv6PrefixLengthValue = ipv6PrefixLengthValue.setBit(index);
            }

            for(index = ipv6PrefixLengthOnes; index > -1; index--) {
                ipv6PrefixLengthNegatedValue = ipv6PrefixLengthNegatedValue.setBit(index);
            }

            m_prefixLength = ipv6PrefixLengthValue;
            m_prefixLengthNegated = ipv6PrefixLengthNegatedValue;
        }
        else {
            // Without a prefix the mask is all 128 ones and the negation is zero, the same as
            // '/128', so the range is the single address.
            ipv6PrefixLengthArray = new byte[16];
            ipv6PrefixLengthNegatedArray = new byte[16];

            for (index = 0; index < ipv6PrefixLengthArray.length; index++) {
                ipv6PrefixLengthArray[index] = (byte) 0xff;
                ipv6PrefixLengthNegatedArray[index] = (byte) 0x00;
            }

            m_prefixLength = new BigInteger(1, ipv6PrefixLengthArray);
            m_prefixLengthNegated = new BigInteger(1, ipv6PrefixLengthNegatedArray);
        }

        // Check that the entered prefix is properly on zeros and one.
        found = false;

        // The mask must be contiguous: scanning down from its highest set bit, a one after any
        // zero is rejected; a zero mask has bit length 0, so '/0' skips this loop.
        for(index = m_prefixLength.bitLength() - 1; index > -1; index--) {
            if(m_prefixLength.testBit(index)) {
                if(found) {
                    throw getInvalidAddressException(address);
                }
            }
            else {
                found = true;
            }
        }

        found = false;

        // The negated mask must be contiguous from bit 0: scanning upward, a zero after any one
        // within its bit length is rejected.
        for(index = 0; index < m_prefixLengthNegated.bitLength(); index++) {
            if(!m_prefixLengthNegated.testBit(index)) {
                if(found) {
                    throw getInvalidAddressException(address);
                }
            }
            else {
                found = true;
            }
        }
    }

    /**
     * Compare this IPv6 address range to another address range.
     * Return:
     * 1: This IPv6 address range exceeds the other address range.
     * 0: The IPv6 address ranges have matching boundaries.
     * -1: This IPv6 address range is less than the other address range.
     * @param otherEntityStateIPv6AddressValue the address range to compare with.
     * @return the comparison result; an IllegalArgumentException is thrown if the ranges overlap.
     */
    public int compareTo(final OvalEntityStateIPv6AddressValue otherEntityStateIPv6AddressValue) {
        final int a;
        final int b;
        final int c;
        final int d;

        final BigInteger a1AddressHead;
        final BigInteger a1AddressTail;
        final BigInteger a2AddressHead;
        final BigInteger a2AddressTail;

        // Each range runs from address AND mask to that value OR the host mask; '1::5/64' spans
        // 1:: through 1::ffff:ffff:ffff:ffff.
        a1AddressHead = m_address.and(m_prefixLength);
        a1AddressTail = a1AddressHead.or(m_prefixLengthNegated);
        a2AddressHead = otherEntityStateIPv6AddressValue.m_address.and(otherEntityStateIPv6AddressValue.m_prefixLength);
        a2AddressTail = a2AddressHead.or(otherEntityStateIPv6AddressValue.m_prefixLengthNegated);

        // a compares the first addresses, b this first with the other's last, c this last with the
        // other's first, d the last addresses.
        a = a1AddressHead.compareTo(a2AddressHead);
        b = a1AddressHead.compareTo(a2AddressTail);
        c = a1AddressTail.compareTo(a2AddressHead);
        d = a1AddressTail.compareTo(a2AddressTail);

        // Identical bounds give 0, a range wholly below the other's first address gives -1, and
        // one wholly above the other's last gives 1; any other overlap throws, including nesting
        // such as '1::/16' against '1::/32'.
        if(a == 0 && d == 0) {
            return 0;
        }
        else if(a < 0 && c < 0) {
            return -1;
        }
        else if(a > 0 && b > 0) {
            return 1;
        }
        else {
           throw new IllegalArgumentException("IPv6 addresses overlap.");
        }
    }

    /**
     * The IP address range for this IPv6 address is considered to be less than
     * or equal to the specified address range and it is included within its
     * subnet.
     * @param otherEntityStateIPv6AddressValue the address range to check against.
     * @return true if this address range lies within the other address range.
     */
    public boolean subSetOf(final OvalEntityStateIPv6AddressValue otherEntityStateIPv6AddressValue) {
        BigInteger a1AddressHead;
        BigInteger a1AddressTail;
        BigInteger a2AddressHead;
        BigInteger a2AddressTail;

        // Inclusive on both bounds, so equal ranges are subsets of each other, and '1::/32' is a
        // subset of '1::/16'.
        a1AddressHead = m_address.and(m_prefixLength);
        a1AddressTail = a1AddressHead.or(m_prefixLengthNegated);
        a2AddressHead = otherEntityStateIPv6AddressValue.m_address.and(otherEntityStateIPv6AddressValue.m_prefixLength);
        a2AddressTail = a2AddressHead.or(otherEntityStateIPv6AddressValue.m_prefixLengthNegated);

        return a1AddressHead.compareTo(a2AddressHead) >= 0 &&
            a1AddressTail.compareTo(a2AddressTail) <= 0;
    }

    /**
     * The IP address range for this IPv6 address is considered to be more than
     * or equal to the specified address range and it includes its subnet.
     * @param otherEntityStateIPv6AddressValue the address range to check against.
     * @return true if the other address range lies within this address range.
     */
    public boolean superSetOf(final OvalEntityStateIPv6AddressValue otherEntityStateIPv6AddressValue) {
        BigInteger a1AddressHead;
        BigInteger a1AddressTail;
        BigInteger a2AddressHead;
        BigInteger a2AddressTail;

        // Mirror of subSetOf with the roles swapped: '1::/16' is a superset of '1::/32'.
        a1AddressHead = m_address.and(m_prefixLength);
        a1AddressTail = a1AddressHead.or(m_prefixLengthNegated);
        a2AddressHead = otherEntityStateIPv6AddressValue.m_address.and(otherEntityStateIPv6AddressValue.m_prefixLength);
        a2AddressTail = a2AddressHead.or(otherEntityStateIPv6AddressValue.m_prefixLengthNegated);

        return a2AddressHead.compareTo(a1AddressHead) >= 0 &&
            a2AddressTail.compareTo(a1AddressTail) <= 0;
    }

    @Override
    public int hashCode() {
        final HashCodeBuilder hashCodeBuilder = new HashCodeBuilder();

        // Hashes the range bounds rather than m_address, matching equals; '1::5/64' and '1::6/64'
        // hash alike.
        final BigInteger a1AddressHead = m_address.and(m_prefixLength);
        final BigInteger a1AddressTail = a1AddressHead.or(m_prefixLengthNegated);

        hashCodeBuilder.append(a1AddressHead);
        hashCodeBuilder.append(a1AddressTail);

        return hashCodeBuilder.toHashCode();
    }

    @Override
    public boolean equals(final Object anObject) {
        OvalEntityStateIPv6AddressValue otherEntityStateIPv6AddressValue;
        BigInteger a1AddressHead;
        BigInteger a1AddressTail;
        BigInteger a2AddressHead;
        BigInteger a2AddressTail;

        if(anObject == null) {
            return false;
        }

        if(anObject == this) {
            return true;
        }

        if(anObject instanceof OvalEntityStateIPv6AddressValue) {
            otherEntityStateIPv6AddressValue = (OvalEntityStateIPv6AddressValue) anObject;

            // Equality is by range bounds, so a bare address equals the same address written with
            // '/128'.
            a1AddressHead = m_address.and(m_prefixLength);
            a1AddressTail = a1AddressHead.or(m_prefixLengthNegated);
            a2AddressHead = otherEntityStateIPv6AddressValue.m_address.and(otherEntityStateIPv6AddressValue.m_prefixLength);
            a2AddressTail = a2AddressHead.or(otherEntityStateIPv6AddressValue.m_prefixLengthNegated);

            return a1AddressHead.compareTo(a2AddressHead) == 0 &&
                a1AddressTail.compareTo(a2AddressTail) == 0;
        }
        else {
            return false;
        }
    }

    private IllegalArgumentException getInvalidAddressException(final String address) {
        final String message;

        // The message embeds the complete input string, including any prefix.
        message = String.format(INVALID_EXCEPTION, address);

        return new IllegalArgumentException(message);
    }

    private static final String INVALID_EXCEPTION = "OVAL entity value \"%s\" invalid for ipv6_address data type.";

    /**
     * Unsigned 128-bit value of the parsed address, host bits kept as written.
     */
    private final BigInteger m_address;
    /**
     * Network mask with the top n bits set; all 128 bits when no prefix was given.
     */
    private final BigInteger m_prefixLength;
    /**
     * Host mask, the complement of m_prefixLength within 128 bits; zero for a single address.
     */
    private final BigInteger m_prefixLengthNegated;
}
