/*
 * Represents a remote_execution OVAL item in the asset-configuration namespace that records one
 * command run: the command, its return code, its stdin, stdout and stderr, and its start and end
 * times, with stdout serving as proof. The nested Builder is the only way to create one. It is
 * constructed with the item status and filled through with-methods in any order. build() then
 * converts the gathered values into entities and stamps the end time at that moment.
 */
package com.belbeno.assessment.policy.plugin.oval.rapid7;

import com.belbeno.framework.plugin.oval.common.OvalDataTypeEnumeration;
import com.belbeno.framework.plugin.oval.result.OvalItem;
import com.belbeno.framework.plugin.oval.result.OvalResultSchema;
import com.belbeno.framework.plugin.oval.result.OvalStatusEnumeration;

public class OvalRemoteExecutionItem extends OvalItem
{

  public static final String COMMAND_ENTITY = "command";
  public static final String RC_ENTITY = "rc";
  public static final String STDIN_ENTITY = "stdin";
  public static final String STDOUT_ENTITY = "stdout";
  public static final String STDERR_ENTITY = "stderr";
  public static final String START_TIME_ENTITY = "start_time";
  public static final String END_TIME_ENTITY = "end_time";

  public String getName()
  {
    return "remote_execution";
  }

  @Override
  public String toProof()
  {
    return getEntity(STDOUT_ENTITY).getValue();
  }

  public OvalResultSchema getNamespace()
  {
    return OvalResultSchema.ASSET_CONFIGURATION;
  }

  /**
   * Private, so items are only made by Builder, which adds the stdout entity that toProof() reads.
   */
  private OvalRemoteExecutionItem(OvalStatusEnumeration status)
  {
    super(status);
  }

  public static class Builder
  {

    public Builder(OvalStatusEnumeration statusEnumeration)
    {
      m_item = new OvalRemoteExecutionItem(statusEnumeration);
    }

    public Builder withCommand(String command)
    {
      m_command = command;
      return this;
    }

    public Builder withStartTime(long startTime)
    {
      m_startTime = startTime;
      return this;
    }

    public Builder withRc(int rc, OvalStatusEnumeration statusEnumeration)
    {
      // Stored as decimal text for the INT entity; for example, rc 127 becomes "127". If this
      // method is never called, the value stays null.
      m_rc = Integer.toString(rc);
      m_rcStatus = statusEnumeration;
      return this;
    }

    public Builder withStdin(String stdin, OvalStatusEnumeration statusEnumeration)
    {
      m_stdin = stdin;
      m_stdinStatus = statusEnumeration;
      return this;
    }

    public Builder withStdout(String stdout, OvalStatusEnumeration statusEnumeration)
    {
      m_stdout = stdout;
      m_stdoutStatus = statusEnumeration;
      return this;
    }

    public Builder withStderr(String stderr, OvalStatusEnumeration statusEnumeration)
    {
      m_stderr = stderr;
      m_stderrStatus = statusEnumeration;
      return this;
    }

    /**
     * Checks the two required values, then adds seven entities in a fixed order. The command and
     * both times are always marked EXISTS. The rc and the three streams carry the status their
     * with-method gave, or a null value with DOES_NOT_EXIST if that method was never called.
     */
    public OvalRemoteExecutionItem build()
    {
      if(null == m_command)
        throw new IllegalArgumentException("You must specify the command");
      // A start time left at the -1 default, or any other negative value, fails here; zero is
      // accepted.
      if(m_startTime < 0)
        throw new IllegalArgumentException("You must specify the start time");
      m_item.addEntity(COMMAND_ENTITY, OvalDataTypeEnumeration.STRING, OvalStatusEnumeration.EXISTS, m_command);
      m_item.addEntity(RC_ENTITY, OvalDataTypeEnumeration.INT, m_rcStatus, m_rc);
      m_item.addEntity(STDIN_ENTITY, OvalDataTypeEnumeration.STRING, m_stdinStatus, m_stdin);
      m_item.addEntity(STDOUT_ENTITY, OvalDataTypeEnumeration.STRING, m_stdoutStatus, m_stdout);
      m_item.addEntity(STDERR_ENTITY, OvalDataTypeEnumeration.STRING, m_stderrStatus, m_stderr);
      m_item.addEntity(START_TIME_ENTITY, OvalDataTypeEnumeration.INT, OvalStatusEnumeration.EXISTS, String.valueOf(m_startTime));
      // The end time is the wall-clock time of this call in epoch milliseconds, so any delay
      // between the command finishing and build() stretches the recorded run.
      m_item.addEntity(END_TIME_ENTITY, OvalDataTypeEnumeration.INT, OvalStatusEnumeration.EXISTS, String.valueOf(System.currentTimeMillis()));
      return m_item;
    }

    private OvalRemoteExecutionItem m_item;
    private String m_command = null;
    /**
     * -1 marks the start time as not set; build() rejects any negative value.
     */
    private long m_startTime = -1;
    private String m_rc;
    private OvalStatusEnumeration m_rcStatus = OvalStatusEnumeration.DOES_NOT_EXIST;
    private String m_stdin = null;
    private OvalStatusEnumeration m_stdinStatus = OvalStatusEnumeration.DOES_NOT_EXIST;
    private String m_stdout = null;
    private OvalStatusEnumeration m_stdoutStatus = OvalStatusEnumeration.DOES_NOT_EXIST;
    private String m_stderr = null;
    private OvalStatusEnumeration m_stderrStatus = OvalStatusEnumeration.DOES_NOT_EXIST;
  }
}
