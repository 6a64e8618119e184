package com.belbeno.assessment.policy.plugin.oval.entity;

import java.math.BigInteger;
import java.util.Scanner;

import org.apache.commons.lang.builder.HashCodeBuilder;

public class OvalEntityStateIPv4AddressValue
	{
	
	/**
	 * Accepts "a.b.c.d", "a.b.c.d/n" with n from 0 to 32, or "a.b.c.d/m.m.m.m"; anything else
	 * throws IllegalArgumentException. Without a mask the value is the single address, as with
	 * /32.
	 */
	public OvalEntityStateIPv4AddressValue(String address)	
		{
		String ipv4Address;
		String ipv4NetworkMask;
		
		// Find the IPv4 address (head) segment and the network mask (tail) segment of the
		// specified address. Do this below.

		int slashIndex = address.indexOf("/");

		if (slashIndex != -1)
			{
			// The specified address contains at least two segments.

			ipv4Address = address.substring(0, slashIndex);

			try
				{
				ipv4NetworkMask = address.substring(slashIndex + 1);
				}
			catch (IndexOutOfBoundsException exception)
				{
				// The end of the part following the "/" character was reached (2 segments).

				throw getInvalidAddressException(address);
				}

			if (ipv4NetworkMask.isEmpty())
				{
				// The network mask (second) segment is empty.

				throw getInvalidAddressException(address);
				}
			}
		else
			{
			// The specified address contains only one segment.

			ipv4Address = address;

			ipv4NetworkMask = "";
			}

		if (ipv4Address.startsWith(".") || ipv4Address.endsWith("."))
			{
			// The address (first) segment starts or ends with a "." character.

			throw getInvalidAddressException(address);
			}

		if (ipv4NetworkMask.startsWith(".") || ipv4NetworkMask.endsWith("."))
			{
			// The network mask (second) segment starts or ends with a "." character.

			throw getInvalidAddressException(address);
			}

		// Populate the local 32-bit IPv4 address value from the address (first) segment. Do this below.

		Scanner ipv4AddressScanner = new Scanner(ipv4Address);

		byte[] ipv4AddressArray = new byte[4];

		ipv4AddressScanner.useDelimiter("\\.");

		for (int index = 0; index < ipv4AddressArray.length; index++)
			{
			if (ipv4AddressScanner.hasNext())
				{
				try
					{
					String token = ipv4AddressScanner.next();

					// Parsed as a short so that 128 to 255 fit before the range check; byteValue
					// then stores them as negative bytes.
					Short octet = Short.valueOf(token);

					if ((octet >= 0) && (octet <= 255))
						{
						ipv4AddressArray[index] = octet.byteValue();
						}
					else
						{
						// The octet value is less than zero or greater than 255.

						throw getInvalidAddressException(address);
						}
					}
				catch (NumberFormatException exception)
					{
					// The next token in the address segment cannot be parsed.

					throw getInvalidAddressException(address);
					}
				}
			else
				{
				// The end of the address segment was reached.

				throw getInvalidAddressException(address);
				}
			}

		// Exactly four octets are required, so "1.2.3.4.5" fails here.
		if (ipv4AddressScanner.hasNext())
			{
			// There are one or more tokens remaining in the address segment and the
			// entire address segment does not consist of four octets (i.e. IPv4 address).

			throw getInvalidAddressException(address);
			}

		m_address = new BigInteger(1, ipv4AddressArray);

		// Populate the local 32-bit IPv4 network mask value and negated network mask value from
		// the network mask (second) segment. Do this below.

		byte[] ipv4NetworkMaskArray = new byte[4];
		byte[] ipv4NetworkMaskNegatedArray = new byte[4];

		if (!ipv4NetworkMask.isEmpty())
			{
			// The optional network mask (second) segment was specified.

			int dotIndex = ipv4NetworkMask.indexOf(".");

			// A dot means a dotted mask; otherwise the text is a prefix length.
			if (dotIndex != -1)
				{
				// The network mask segment is a IPv4 address. Populate the network mask value from
				// this IPv4 address. Do this below.

				Scanner ipv4NetworkMaskScanner = new Scanner(ipv4NetworkMask);

				ipv4NetworkMaskScanner.useDelimiter("\\.");

				for (int index = 0; index < ipv4NetworkMaskArray.length; index++)
					{
					if (ipv4NetworkMaskScanner.hasNext())
						{
						try
							{
							String token = ipv4NetworkMaskScanner.next();

							Short octet = Short.valueOf(token);

							if ((octet >= 0) && (octet <= 255))
								{
								ipv4NetworkMaskArray[index] = octet.byteValue();
								ipv4NetworkMaskNegatedArray[index] = (byte)(~octet.byteValue());
								}
							else
								{
								// The octet value is less than zero or greater than 255.

								throw getInvalidAddressException(address);
								}
							}
						catch (NumberFormatException exception)
							{
							// The next token in the network mask segment cannot be parsed.

							throw getInvalidAddressException(address);
							}
						}
					else
						{
						// The end of the network mask segment was reached.

						throw getInvalidAddressException(address);
						}
					}

				if (ipv4NetworkMaskScanner.hasNext())
					{
					// There are one or more tokens remaining in the network mask segment and the
					// entire network mask segment does not consist of four octets (i.e. IPv4 address).

					throw getInvalidAddressException(address);
					}
				}
			else
				{
				// The network mask segment is a integral-valued bit mask. Populate the network mask value from
				// this bit mask. Do this below.

				byte bitMask;

				try
					{
					// Byte parsing rejects anything above 127 as unparsable; the check below
					// narrows the range to 0 to 32.
					bitMask = Byte.valueOf(ipv4NetworkMask);
					}
				catch (NumberFormatException exception)
					{
					// The network mask (second) segment cannot be parsed as a integral-valued bit mask.

					throw getInvalidAddressException(address);
					}

				if ((bitMask < 0) || (bitMask > 32))
					{
					// The bit mask is less than zero or greater than 32.

					throw getInvalidAddressException(address);
					}

				// Done in long because an int shift by 32 would wrap to a shift by 0. For /24: 1
				// << 8 = 256, 256 - 1 = 0xFF, and 0xFFFFFFFF ^ 0xFF = 0xFFFFFF00, i.e.
				// 255.255.255.0. /0 gives 0 and /32 gives 0xFFFFFFFF.
				long unsignedInteger32 = (long)(1) << (32 - bitMask);

				unsignedInteger32 = 0xFFFFFFFFL ^ (unsignedInteger32 - 1);

				for (int index = 0; index < ipv4NetworkMaskArray.length; index++)
					{
					// Index 0 takes bits 31 to 24, so the mask bytes come out most significant
					// first.
					byte byteValue = (byte)((unsignedInteger32 >> (24 - (index * 8))) & 0x000000FF);

					ipv4NetworkMaskArray[index] = byteValue;
					ipv4NetworkMaskNegatedArray[index] = (byte)~byteValue;
					}
				}
			}
		else
			{
			// The optional network mask (second) segment was not specified.

			// Set all bits of the 32-bit IPv4 network mask value to one.

			for (int index = 0; index < ipv4NetworkMaskArray.length; index++)
				{
				// With no mask, all 32 bits are significant and the range holds one address.
				ipv4NetworkMaskArray[index] = (byte)0xFF;
				ipv4NetworkMaskNegatedArray[index] = 0;
				}
			}

		m_networkMask = new BigInteger(1, ipv4NetworkMaskArray);

		m_networkMaskNegated = new BigInteger(1, ipv4NetworkMaskNegatedArray);

		// Verify the network mask value from the above.

		boolean foundZeroBit = false;

		// Rejects a one bit below a zero bit, such as 255.0.255.0. The scan starts at the highest
		// set bit.
		for (int bitIndex = (m_networkMask.bitLength() - 1); bitIndex > -1; bitIndex--)
			{
			if (m_networkMask.testBit(bitIndex))
				{
				if (foundZeroBit)
					{
					// Found a bit with a value of one following a bit with a value of zero.

					throw getInvalidAddressException(address);
					}
				}
			else
				{
				foundZeroBit = true;
				}
			}

		// Verify the negated network mask value from the above.

		boolean foundOneBit = false;

		// The same check on the negated mask, scanned from the low end: a zero above a one is
		// rejected.
		for (int bitIndex = 0; bitIndex < m_networkMaskNegated.bitLength(); bitIndex++)
			{
			if (!(m_networkMaskNegated.testBit(bitIndex)))
				{
				if (foundOneBit)
					{
					// Found a bit with a value of zero following a bit with a value of one.

					throw getInvalidAddressException(address);
					}
				}
			else
				{
				foundOneBit = true;
				}
			}
		}


	/**
	 * Compares the address range of this object with the address range of the
	 * specified object. Returns zero if both ranges are identical, a negative
	 * integer if this range lies entirely below the other range, and a positive
	 * integer if this range lies entirely above the other range.
	 *
	 * @param otherAddress the object to be compared
	 * @return a negative integer, zero, or a positive integer as this object is less
	 * than, equal to, or greater than the specified object
	 * @throws IllegalArgumentException when the two ranges otherwise overlap
	 */
	public int compareTo(OvalEntityStateIPv4AddressValue otherAddress)	
		{
		BigInteger headAddress1 = m_address.and(m_networkMask);
		BigInteger tailAddress1 = headAddress1.or(m_networkMaskNegated);

		BigInteger headAddress2 = otherAddress.m_address.and(otherAddress.m_networkMask);
		BigInteger tailAddress2 = headAddress2.or(otherAddress.m_networkMaskNegated);

		int ac = headAddress1.compareTo(headAddress2);
		int ad = headAddress1.compareTo(tailAddress2);
		int bc = tailAddress1.compareTo(headAddress2);
		int bd = tailAddress1.compareTo(tailAddress2);

		// Identical ranges give 0. The result is -1 only when this tail lies below the other head,
		// and 1 only when this head lies above the other tail. Partial overlap or containment
		// falls through to the throw.
		if ((ac == 0) && (bd == 0))
			{
			return 0;
			}
		else if ((ac < 0) && (bc < 0))
			{
			return -1;
			}
		else if ((ac > 0) && (ad > 0))
			{
			return 1;
			}

		throw new IllegalArgumentException("IPv4 addresses overlap.");
		}


	public boolean subSetOf(OvalEntityStateIPv4AddressValue otherAddress)	
		{
		BigInteger headAddress1 = m_address.and(m_networkMask);
		BigInteger tailAddress1 = headAddress1.or(m_networkMaskNegated);

		BigInteger headAddress2 = otherAddress.m_address.and(otherAddress.m_networkMask);
		BigInteger tailAddress2 = headAddress2.or(otherAddress.m_networkMaskNegated);

		// Inclusive at both ends, so equal ranges are subsets of each other.
		return (headAddress1.compareTo(headAddress2) >= 0) && (tailAddress1.compareTo(tailAddress2) <= 0);
		}


	public boolean superSetOf(OvalEntityStateIPv4AddressValue otherAddress)	
		{
		BigInteger headAddress1 = m_address.and(m_networkMask);
		BigInteger tailAddress1 = headAddress1.or(m_networkMaskNegated);

		BigInteger headAddress2 = otherAddress.m_address.and(otherAddress.m_networkMask);
		BigInteger tailAddress2 = headAddress2.or(otherAddress.m_networkMaskNegated);

		// The mirror of subSetOf with the two ranges swapped.
		return (headAddress2.compareTo(headAddress1) >= 0) && (tailAddress2.compareTo(tailAddress1) <= 0);
		}


	// Consistent with equals(): based on the head and tail of the address range.
	@Override
	public int hashCode()	
		{
		HashCodeBuilder hashCodeBuilder = new HashCodeBuilder();

		BigInteger headAddress = m_address.and(m_networkMask);
		BigInteger tailAddress = headAddress.or(m_networkMaskNegated);

		hashCodeBuilder.append(headAddress);
		hashCodeBuilder.append(tailAddress);

		return hashCodeBuilder.toHashCode();
		}


	@Override
	public boolean equals(Object anObject)	
		{
		if (anObject == null)
			{
			return false;
			}
		else if (anObject == this)
			{
			return true;
			}
		else if (!(anObject instanceof OvalEntityStateIPv4AddressValue))
			{
			return false;
			}

		OvalEntityStateIPv4AddressValue otherAddress = (OvalEntityStateIPv4AddressValue)anObject;

		BigInteger headAddress1 = m_address.and(m_networkMask);
		BigInteger tailAddress1 = headAddress1.or(m_networkMaskNegated);

		BigInteger headAddress2 = otherAddress.m_address.and(otherAddress.m_networkMask);
		BigInteger tailAddress2 = headAddress2.or(otherAddress.m_networkMaskNegated);

		// Compares ranges, not raw addresses, consistent with hashCode.
		return (headAddress1.compareTo(headAddress2) == 0) && (tailAddress1.compareTo(tailAddress2) == 0);
		}
	
	
	private IllegalArgumentException getInvalidAddressException(String address)	
		{
		String message = String.format(INVALID_EXCEPTION, address);

		return new IllegalArgumentException(message);
		}

	private static final String INVALID_EXCEPTION = "OVAL entity value \"%s\" invalid for ipv4_address data type.";

	private final BigInteger m_address;
	private final BigInteger m_networkMask;
	private final BigInteger m_networkMaskNegated;


	}
