/*
 * Names the access-right flags a Windows shared-resource effective-rights item can report, pairing
 * each entity name with its access mask.
 */
package com.belbeno.assessment.policy.plugin.oval.windows;

public enum OvalSharedResourceEffectiveRightsEnum
{

  /**
   * Each mask has exactly one bit set and no two constants share a bit, so masks can be combined
   * with OR and tested with AND.
   */
  STANDARD_DELETE("standard_delete", 0x00010000),
  STANDARD_READ_CONTROL("standard_read_control", 0x00020000),
  STANDARD_WRITE_DAC("standard_write_dac", 0x00040000),
  STANDARD_WRITE_OWNER("standard_write_owner", 0x00080000),
  STANDARD_SYNCHRONIZE("standard_synchronize", 0x00100000),
  ACCESS_SYSTEM_SECURITY("access_system_security", 0x01000000),
  /**
   * As a Java int this literal is negative, equal to Integer.MIN_VALUE.
   */
  GENERIC_READ("generic_read", 0x80000000),
  GENERIC_WRITE("generic_write", 0x40000000),
  GENERIC_EXECUTE("generic_execute", 0x20000000),
  GENERIC_ALL("generic_all", 0x10000000),

  ;

  // Provide some constructor and accessor methods
  public String getEntityName()
  {
    return m_name;
  }

  public int getAccessMask()
  {
    return m_accessMask;
  }

  private String m_name;

  private int m_accessMask;

  private OvalSharedResourceEffectiveRightsEnum(String name, int accessMask)
  {
    m_name = name;
    m_accessMask = accessMask;
  }
}
