/*
 * Saves one item of a directory table that mode selects through getTable; an id of "new" means
 * insert. Modes 0 and 1 are folder trees: either a batch move (update=move) or an insert or update
 * of a node's title, flag, type and parent. Mode 17 also stores a pattern, and on update it queues
 * a CommentUpdater task through RunTaskDataManager. Mode 4 renames a contract parameter group
 * through ContractParameterGroupNameDao. All other modes are flat title tables, and mode 8 also
 * sets gid.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.admin.bean.CommentUpdater;
import seltevo.billing.server.task.bean.RunTaskDataManager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractParameterGroupName;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractParameterGroupNameDao;
import ru.seltevo.common.Utils;

public class ActionUpdateDirectoryItem extends ActionDirectoryBase
{
	@Override
	public void doAction() throws SQLException, BGException
	{
		String id = getParameter( "id" );
		String title = getParameter( "title" );
		// edit is stored in the table's flag column in the tree modes.
		int edit = getIntParameter( "edit", 0 );

		if( id == null || title == null )
		{
			throw new BGIllegalArgumentException();
		}
		
		int mode = getIntParameter( "mode", -1 );
		// The table name that getTable returns is concatenated into every statement below; a mode
		// with no table stops with a message.
		String table = getTable( mode );
		if( table == null )
		{
			throw new BGMessageException( "Table not found, mode="+mode );
		}
		if( mode == 0 || mode == 1 )
		{
			// Справочники с деревом папок:
			if( "move".equals(getParameter("update") ) )
			{
				// Here id is the target folder and ids is the list of nodes to move; a non-numeric
				// id becomes -1.
				move( getParameter("ids"), Utils.parseInt(id, -1), table );
			}
			else
			{
				int type = getIntParameter( "type", 0 );

				if( "new".equals( id ) )
				{
					// A missing uid ends the request without inserting and without reporting an
					// error.
					int up = getIntParameter( "uid", -1 );

					// находится создаваемый узел в корне или папке?
					if( up < 0 )
					{
						return;
					}

					String query = "INSERT " + table + " ( title, flag, type, up ) VALUES ( ?, ?, ?, ? )";
					PreparedStatement ps = con.prepareStatement( query );
					ps.setString( 1, title );
					ps.setInt( 2, edit );
					ps.setInt( 3, type );
					ps.setInt( 4, up );

					ps.executeUpdate();
					ps.close();
				}
				else
				{
					// A non-numeric id also returns without any write or error.
					int itemId = Utils.parseInt( id, -1 );
					if( itemId < 0 )
					{
						return;
					}

					String query = "UPDATE " + table + " SET title=?, flag=?, type=? WHERE id=?";
					PreparedStatement ps = con.prepareStatement( query );
					ps.setString( 1, title );
					ps.setInt( 2, edit );
					ps.setInt( 3, type );
					ps.setInt( 4, itemId );

					ps.executeUpdate();
					ps.close();
				}
			}
		}
		else if( mode == 17 )
		{
			String pattern = getParameter( "pattern", "" );

			if( "new".equals( id ) )
			{
				String query = "INSERT " + table + " (title,pat) VALUES (?, ?)";
				PreparedStatement ps = con.prepareStatement( query );
				ps.setString( 1, title );
				ps.setString( 2, pattern );

				ps.executeUpdate();
				ps.close();
			}
			else
			{
				String query = "UPDATE " + table + " SET title=?, pat=? WHERE id=?";
				PreparedStatement ps = con.prepareStatement( query );
				ps.setString( 1, title );
				ps.setString( 2, pattern );
				// This branch binds id as a string, while the other update branches bind a parsed
				// int.
				ps.setString( 3, id );

				ps.executeUpdate();
				ps.close();
				
				// The queued task receives the id of the item whose pattern just changed.
				RunTaskDataManager taskDataManager = new RunTaskDataManager( con );
				CommentUpdater commentUpdater = new CommentUpdater( Utils.parseInt(id) );
				taskDataManager.addTask( commentUpdater );
			}
		}
		else if( mode == 4 ) //группа параметра 
		{
			ContractParameterGroupName contractParameterGroupName = new ContractParameterGroupName();
			contractParameterGroupName.setId( Utils.parseInt(id) );
			contractParameterGroupName.setTitle( title );
			ContractParameterGroupNameDao contractParameterGroupNameDao = new ContractParameterGroupNameDao( con ); 
			contractParameterGroupNameDao.update( contractParameterGroupName );
			contractParameterGroupNameDao.recycle();
		}
		else
		{
			// Обычные справочники:
			if( "new".equals( id ) )
			{
				// New flat items get only a title; gid is set only on update in mode 8.
				String query = "INSERT " + table + " ( title) VALUES ( ?)";
				PreparedStatement ps = con.prepareStatement( query );
				ps.setString( 1, title );

				ps.executeUpdate();
				ps.close();
			}
			else
			{
				int itemId = Utils.parseInt( id, -1 );
				if( itemId < 0 )
				{
					return;
				}

				// In mode 8 gid defaults to 0 when the request does not carry it.
				if( mode == 8 )
				{
					int gid = getIntParameter( "gid", 0 );

					String query = "UPDATE " + table + " SET title=?, gid=? WHERE id=?";
					PreparedStatement ps = con.prepareStatement( query );
					ps.setString( 1, title );
					ps.setInt( 2, gid );
					ps.setInt( 3, itemId );
				
					ps.executeUpdate();
					ps.close();
				}
				else
				{
					String query = "UPDATE " + table + " SET title=? WHERE id=?";
					PreparedStatement ps = con.prepareStatement( query );
					ps.setString( 1, title );
					ps.setInt( 2, itemId );
	
					ps.executeUpdate();
					ps.close();
				}
			}
		}
	}

	/**
	 * Moves the nodes in ids under target id. The target must have type 1; otherwise nothing
	 * moves. The target's ancestor chain is collected so that no ancestor is moved under its own
	 * descendant. If the target does not exist, the nodes move to the root (0). SQL errors reach
	 * the caller.
	 */
	public void move( String ids, int id, String table ) throws SQLException
	{
		List<Integer> idList = Utils.toIntegerList(ids);
		try
		{
			// The same statement is rebound with each ancestor id while walking up the chain.
			PreparedStatement ps = con.prepareStatement("SELECT up, type FROM "+table+" WHERE id=?");
			ps.setInt(1,id);
			HashSet<Integer> parentIds = new HashSet<>();
			ResultSet rs = ps.executeQuery();
			//проверка на перемещение в узел среди родительских узлов и проверка, куда нельзя переносить узлы
			if(rs.next())
			{
				if(rs.getInt(2)!=1)
				{
					rs.close();
					ps.close();
					return;
				}
				// Example: target 7 has up 4, 4 has up 0, and there is no row with id 0, so
				// parentIds becomes {4, 0}. The target itself is not in the set.
				int parentId = rs.getInt(1);
				// собираем всю цепочку родителей целевого узла
				while(true)
				{
					parentIds.add(parentId);
					ps.setInt(1,parentId);
					rs = ps.executeQuery();
					if(rs.next())
					{
						parentId = rs.getInt(1);
					}
					else
					{
						// The walk ends at the first parent id that has no row.
						break;
					}
				}
				rs.close();
			}
			else
			{
				// With a missing target, parentIds stays empty, so every listed node goes to root.
				id=0;
			}
			rs.close();
			ps.close();
			//обновление
			ps = con.prepareStatement("UPDATE "+table+" SET up=? WHERE id!=? AND id=?");
			ps.setInt(1, id);
			ps.setInt(2, id);
			for(Integer i: idList)
			{
				// Ancestors of the target are skipped so that no cycle can form.
				if( !parentIds.contains(i) )
				{
					ps.setInt( 3, i );
					ps.executeUpdate();
				}	
			}
			ps.close();
		}
		catch (SQLException e)
		{
			throw e;
		}
	}
}
