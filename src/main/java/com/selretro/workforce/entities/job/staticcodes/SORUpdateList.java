package com.selretro.workforce.entities.job.staticcodes;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "SorUpdateList")
public class SORUpdateList {

    @ElementList(inline = true, required = false)
    public List<SorItem> updateList;

    public List<SorItem> getCodeList() {
        if (updateList == null)
            updateList = new ArrayList<>();
        return updateList;
    }
}
