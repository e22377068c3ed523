/*
 * Manages number-resource categories on top of the generic category manager: it builds beans from
 * result rows with the standard field loader, saves a category by insert or update, and deletes
 * one by id. Queries use the inherited con and tableName fields. Database errors are printed and
 * swallowed, so callers never receive an exception from these methods.
 */
package seltevo.billing.server.admin.resource.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;

import ru.seltevo.bgbilling.server.util.ServerUtils;

/**
 * Класс для управления категориями для ресурсов типа "номер".
 */
public class NumberResourceCategoryManager extends ResourceCategoryManager<NumberResourceCategory>
{
	public NumberResourceCategoryManager( Connection con, int mid )
	{
		super( con, mid );
	}

	@Override
	protected NumberResourceCategory getCategoryFromRs( ResultSet rs )
	{
		NumberResourceCategory result = new NumberResourceCategory();
		
		try
		{
			loadStandartCategoryFields( rs, result );
		}
		catch( Exception e )
		{
			// On a read failure the caller still gets a category object, possibly only partly
			// filled, rather than null.
			e.printStackTrace();
		}
		
		return result;
	}

	public void updateCategory( NumberResourceCategory category )
	{
		String query = null;
		PreparedStatement ps = null;
		
		try
		{
			// An id of zero or less marks a new category, which is inserted with its parent_id. An
			// existing one has only its title and comment updated, so parent_id is never changed
			// here.
			if( category.getId() <= 0 )
			{
				query = "INSERT INTO " + tableName + " ( title, comment, parent_id ) VALUES ( ?, ?, ? )";
				ps = con.prepareStatement( query, PreparedStatement.RETURN_GENERATED_KEYS );
				
				ps.setInt( 3, category.getParentId() );
			}
			else
			{
				query = "UPDATE " + tableName + " SET title=?, comment=? WHERE id=?";
				ps = con.prepareStatement( query );
				
				ps.setInt( 3, category.getId() );
			}
			
			// Parameters 1 and 2 mean the same in both statements; parameter 3 was bound above in
			// each branch.
			ps.setString( 1, category.getTitle() );
			ps.setString( 2, category.getComment() );
			
			ps.executeUpdate();
			
			// After an insert the generated key is written back, so the caller's bean carries its
			// new id.
			if( category.getId() <= 0 )
				category.setId( ServerUtils.lastInsertId( ps ) );
			
			ps.close();
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}

	@Override
	public void deleteCategory( int id )
	{
		try
		{
			String query = "DELETE FROM " + tableName + " WHERE id=?";
			PreparedStatement ps = con.prepareStatement( query );
			
			ps.setInt( 1, id );
			ps.executeUpdate();
			
			ps.close();
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}

	@Override
	public NumberResourceCategory getCategory( int id )
	{
		return super.getCategory( id );
	}

	@Override
	public List<NumberResourceCategory> getCategoryTree()
	{
		return super.getCategoryTree();
	}

	@Override
	protected String getTableName()
	{
		return "number_resource_category";
	}
}
