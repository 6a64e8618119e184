/*
 * Represents a file_content OVAL item in the asset-configuration namespace with two string
 * entities, the file path and the file's content; the content value also serves as the item's
 * proof. Items come only from the nested Builder: its constructor fixes the item status,
 * withFilepath and withContent collect values, and build() turns them into entities on the item.
 */
package com.belbeno.assessment.policy.plugin.oval.rapid7;

import com.belbeno.framework.plugin.oval.common.OvalDataTypeEnumeration;
import com.belbeno.framework.plugin.oval.result.OvalItem;
import com.belbeno.framework.plugin.oval.result.OvalResultSchema;
import com.belbeno.framework.plugin.oval.result.OvalStatusEnumeration;

public class OvalFileContentItem extends OvalItem
{

  public static final String FILEPATH_ENTITY = "filepath";
  public static final String CONTENT_ENTITY = "content";

  public String getName()
  {
    return "file_content";
  }

  @Override
  public String toProof()
  {
    return getEntity(CONTENT_ENTITY).getValue();
  }


  public OvalResultSchema getNamespace()
  {
    return OvalResultSchema.ASSET_CONFIGURATION;
  }

  /**
   * Private, so every instance is created through Builder, which attaches the entities that
   * toProof() reads.
   */
  private OvalFileContentItem(OvalStatusEnumeration status)
  {
    super(status);
  }
 
  public static class Builder
  {

    public Builder(OvalStatusEnumeration statusEnumeration)
    {
      m_item = new OvalFileContentItem(statusEnumeration);
    }

    public Builder withFilepath(String filepath)
    {
      m_filepath = filepath;
      return this;
    }

    public Builder withContent(String content, OvalStatusEnumeration statusEnumeration)
    {
      m_content = content;
      m_contentStatus = statusEnumeration;
      return this;
    }

    /**
     * Requires a file path and records it with status EXISTS, then adds the content entity; if
     * withContent was never called, the content is recorded with a null value and status
     * DOES_NOT_EXIST.
     */
    public OvalFileContentItem build()
    {
      if(null == m_filepath)
        throw new IllegalArgumentException("You must specify the filepath");
      m_item.addEntity(FILEPATH_ENTITY, OvalDataTypeEnumeration.STRING, OvalStatusEnumeration.EXISTS, m_filepath);
      m_item.addEntity(CONTENT_ENTITY, OvalDataTypeEnumeration.STRING, m_contentStatus, m_content);
      return m_item;
    }

    private OvalFileContentItem m_item;
    private String m_filepath;
    private String m_content;
    private OvalStatusEnumeration m_contentStatus = OvalStatusEnumeration.DOES_NOT_EXIST;
  }
}
