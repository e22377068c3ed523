/*
 * Saves a plugin's config, then applies the enabled flag to the live plugin set. A running plugin
 * gets its config update when enabled, or is destroyed and flagged disabled. A plugin that is not
 * running is flagged enabled, reloaded and initialised. Each branch that changes the live set
 * calls reloadData.
 */
package seltevo.billing.server.admin.plugincfg.action;

import seltevo.billing.server.ActionBase;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.kernel.module.server.event.ModulesChangedEvent;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginManagerServer;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginServer;
import ru.seltevo.bgbilling.kernel.plugin.server.inpoint.OnDestroyServer;
import ru.seltevo.bgbilling.kernel.plugin.server.inpoint.OnInitServer;
import ru.seltevo.bgbilling.kernel.plugin.server.inpoint.OnUpdateConfig;

public class ActionUpdatePlugin extends ActionBase
{
	public void doAction() throws SQLException, BGException
	{
		int id = getIntParameter( "id", -1 );
		Boolean enabled = getBooleanParameter( "enabled" );
		String config = getParameter( "config" );
		
		// Both id and enabled are required; config is not checked.
		if( id != -1 && enabled != null )
		{
			String query = "UPDATE plugin_config SET config=? WHERE pid=?";
			PreparedStatement ps = con.prepareStatement( query );
			ps.setString( 1, config );
			ps.setInt( 2, id );
			// Zero updated rows means this pid has no config row yet, so the code inserts one.
			if( ps.executeUpdate() == 0 )
			{
				ps.close();
				query = "INSERT INTO plugin_config SET config=?, pid=?";
				ps = con.prepareStatement( query );
				ps.setString( 1, config );
				ps.setInt( 2, id );
				ps.executeUpdate();
				ps.close();
			}
			
			BGPluginServer plugin = BGPluginManagerServer.getManager().getPluginByUID( id );
			
			if( plugin != null )
			{				
				if( enabled ) // если активируем плагин
				{
					OnUpdateConfig p = (OnUpdateConfig) plugin.getInvokeablePoint( OnUpdateConfig.class );
					if( p != null )
					{
						p.onUpdateConfig( setup );
					}
				}
				else // если деактивируем плагин
				{
					// The destroy hook runs before the database flag is cleared and before the
					// manager is reloaded.
					OnDestroyServer p = (OnDestroyServer) plugin.getInvokeablePoint( OnDestroyServer.class );
					if( p != null )
					{
						p.onDestroyServer();
					}
					
					query = "UPDATE installed_modules SET enabled=? WHERE id=?";
					ps = con.prepareStatement( query );
					ps.setBoolean( 1, false );
					ps.setInt( 2, id );
					ps.executeUpdate();
					ps.close();
				}
				
				reloadData();
			}
			else
			{ // если включаем плагин который не запущен
				// A disabled plugin that is not running needs nothing beyond the config save
				// above.
				if( enabled )
				{
					query = "UPDATE installed_modules SET enabled=? WHERE id=?";
					ps = con.prepareStatement( query );
					ps.setBoolean( 1, true );
					ps.setInt( 2, id );
					ps.executeUpdate();
					ps.close();
					
					reloadData();
					
					// This lookup depends on the reload just done. If the plugin is still absent,
					// the action fails instead of calling OnInitServer.
					plugin = BGPluginManagerServer.getManager().getPluginByUID( id );
					if( plugin == null )
					{
						throw new BGException( "Error enable plugin." );
					}
					
					OnInitServer p = (OnInitServer) plugin.getInvokeablePoint( OnInitServer.class );
					if( p != null )
					{
						p.onInitServer( setup );
					}
				}
			}
		}
		else
		{
			throw new BGIllegalArgumentException();
		}
	}
	
	/**
	 * Re-initialises the plugin manager from the current connection and queues a
	 * ModulesChangedEvent carrying the user id through publishAfterCommit.
	 */
	private void reloadData() throws SQLException, BGException
	{
		BGPluginManagerServer.getManager().init( con );
		context.publishAfterCommit( new ModulesChangedEvent( context.getUserId() ) );
	}
}
