// Stand-in for the host's asset configuration data store: collected items are written to a file.
package com.belbeno.assessment.policy.scan.asset.config;

import com.belbeno.assessment.policy.scan.asset.config.api.IAssetConfigCollector;
import com.belbeno.assessment.policy.scan.asset.config.api.IAssetConfigDatum;
import com.belbeno.framework.plugin.oval.result.OvalItem;
import com.belbeno.framework.plugin.oval.result.OvalItemEntity;
import com.belbeno.net.IService;
import com.belbeno.net.ISessionEndpoint;
import com.belbeno.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

/**
 * Writes each collected item as an element named after the item with one child element per
 * entity, inside an asset-configuration element; close ends the file.
 */
public class FileAssetConfigCollector implements IAssetConfigCollector
{
    public FileAssetConfigCollector(File file) throws IOException
    {
        m_writer = new PrintWriter(file, StandardCharsets.UTF_8);
        m_writer.println("<asset-configuration>");
    }

    @Override
    public boolean isEnabled()
    {
        return true;
    }

    @Override
    public synchronized void collectData(IAssetConfigDatum assetConfigDatum, IService service, ISessionEndpoint sessionEndpoint)
    {
        OvalItem item;
        try
        {
            item = assetConfigDatum.getOVALItem();
        }
        catch (Exception e)
        {
            throw new IllegalStateException("Cannot build the item of " + assetConfigDatum.getType(), e);
        }
        m_writer.println("  <" + item.getName() + " type=\"" + assetConfigDatum.getType() + "\" target=\""
                + StringUtils.xmlEscape(String.valueOf(sessionEndpoint)) + "\">");
        for (String name : ENTITY_NAMES)
        {
            for (OvalItemEntity entity : item.getEntities(name))
            {
                m_writer.println("    <" + name + " status=\"" + entity.getStatus().getValue() + "\">"
                        + (entity.getValue() == null ? "" : StringUtils.xmlEscape(entity.getValue())) + "</" + name + ">");
            }
        }
        m_writer.println("  </" + item.getName() + ">");
    }

    @Override
    public synchronized void close()
    {
        m_writer.println("</asset-configuration>");
        m_writer.close();
    }

    // the entities of the file content and remote execution items
    private static final String[] ENTITY_NAMES = {"filepath", "content", "command", "rc", "stdin", "stdout", "stderr", "start_time", "end_time"};

    private final PrintWriter m_writer;
}
