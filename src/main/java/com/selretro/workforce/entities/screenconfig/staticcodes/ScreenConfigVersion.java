/*
 * Maps one version header that groups ScreenConfig rows through their version foreign key, and
 * implements the Versionable hooks that reset it and name its check message.
 */
package com.selretro.workforce.entities.screenconfig.staticcodes;

import com.selretro.workforce.entities.job.staticcodes.Versionable;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@DatabaseTable(tableName = "screen_config_version")
@Root(name="ScreenConfigVersion")
public class ScreenConfigVersion implements Versionable
{
	private static final String ID = "_id";
	/**
	 * Not generated: the key comes from the received data, or is set to 0 by setNew.
	 */
	public @DatabaseField(columnName = ID, id = true) @Element int id;
	
	private static final String LAST_AMENDED = "last_amended";
	public @DatabaseField(columnName = LAST_AMENDED, canBeNull = false) 
	@Element Date lastAmended;

	@ForeignCollectionField(eager=false)
	@ElementList(inline=true, required=false)
	private Collection<ScreenConfig> configList;

	public Collection<ScreenConfig> getConfigList()
	{
		// Created empty on first use, so it still works after clearList or when the XML had no
		// config elements.
		if (configList == null) configList = new ArrayList<ScreenConfig>();
		return configList;
	}

	public void setConfigList(Collection<ScreenConfig> list)
	{
		this.configList = list;
	}

	@Override
	public void setNew()
	{
		id = 0;
		// Sets the key to 0 and the date to the epoch, which is time value 0.
		lastAmended = new Date(0);
	}

	@Override
	public void clearList()
	{
		configList = null;
	}

	@Override
	public String getMessageName()
	{
		return "CHECK_SCREEN_CONFIG";
	}
	
}
