package com.selretro.workforce.entities.xml;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * <p>A container for a list of job status entries</p>
 */
@Root(name="WorkforceProgressHistory", strict=false)
public class WorkforceProgressHistory
{
    /**
     * Required, so a history with no WorkforceProgress entries fails to deserialise.
     */
    @ElementList(inline=true, required=true, name="WorkforceProgress")
    public List<WorkforceProgress>progressHistory;
}
