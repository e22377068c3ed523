/*
 * Reads and writes a tree of address records (countries, cities, areas, quarters, streets and
 * houses), key/value settings kept per record in address_config, and contract addresses in
 * contract_parameter_type_2, all through the one JDBC connection passed to the constructor.
 * Single-record getters return a newly built object that stays unchanged when no row matches or
 * the query fails. Most methods print failures instead of throwing them; addHouse instead rethrows
 * as BGException. The search methods fill the list and page held by a caller's SearchResult,
 * building SQL with optional joins and filters and mapping each row through the prefix-based row
 * readers near the end. Deleting a city's settings first gathers the ids of its streets, areas and
 * quarters and passes them as comma-separated strings to deleteExtraAddressParams.
 */
package seltevo.billing.server.admin.bean;

import seltevo.billing.common.TimeUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.directory.address.AddressStreet;
import ru.seltevo.bgbilling.server.util.DefaultServerSetup;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;

/**
 * Holds no state beyond the connection and the setup, and each call prepares, runs and closes its
 * own statements, so one instance can serve many calls on the same connection.
 */
public class AddressManager
{
	/**
	 * Shared by every query in the class and never closed here, so closing it stays with whoever
	 * passed it in.
	 */
	private Connection con;
	/**
	 * Read only by updateAddress, to build the full address text.
	 */
	private DefaultServerSetup setup;

	/**
	 * These names are concatenated into built SQL, used as the allowed values in getAddressItem,
	 * and used as the table_id value of address_config rows removed by deleteAddressParams.
	 */
	public static final String TABLE_ADDRESS_COUNTRY = "address_country";
	public static final String TABLE_ADDRESS_CITY = "address_city";
	public static final String TABLE_ADDRESS_AREA = "address_area";
	public static final String TABLE_ADDRESS_QUARTER = "address_quarter";
	public static final String TABLE_ADDRESS_STREET = "address_street";
	public static final String TABLE_ADDRESS_HOUSE = "address_house";

	public AddressManager(Connection con, DefaultServerSetup setup) {
		this.con = con;
		this.setup = setup;
	}
	
	//получение данных об одной стране по айди
	public AddressCountry getCountry(int countryId)
	{
		// If no row matches or the query throws, this object is returned as constructed rather
		// than null; if several rows matched, the last row's values would remain.
		AddressCountry addressCountry = new AddressCountry();
		try {
			String sql = "SELECT * FROM address_country WHERE id=?";
			PreparedStatement ps = con.prepareStatement(sql);
			ps.setInt(1, countryId);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				addressCountry.setId(rs.getInt("id"));
				addressCountry.setTitle(rs.getString("title"));
			}
			rs.close();
			ps.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return addressCountry;
	}

	//получение данных об одном городе по айди
	public AddressCity getCity(int cityId)
	{
		// Works like getCountry; country_id is copied so that a caller can look up the country
		// separately.
		AddressCity addressCity = new AddressCity();
		try {
			String sql = "SELECT * FROM address_city WHERE id=?";
			PreparedStatement ps = con.prepareStatement(sql);
			ps.setInt(1, cityId);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				addressCity.setId(rs.getInt("id"));
				addressCity.setTitle(rs.getString("title"));
				addressCity.setCountryId(rs.getInt("country_id"));
			}
			rs.close();
			ps.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return addressCity;
	}

	//получение данных об одном обьекте ( улица, район ...) по айди
	public AddressItem getAddressItem(int itemId, String table)
	{
		AddressItem addressItem = new AddressItem();
		try {
			// A table name cannot be bound as a parameter, so it is checked against the three item
			// tables before concatenation; any other value throws, the catch below prints it, and
			// the empty item is returned.
			if (!TABLE_ADDRESS_AREA.equals(table) && !TABLE_ADDRESS_QUARTER.equals(table)
					&& !TABLE_ADDRESS_STREET.equals(table)) {
				throw new IllegalArgumentException("Unknown address table: " + table);
			}
			String sql = "SELECT * FROM " + table + " WHERE id=?";
			PreparedStatement ps = con.prepareStatement(sql);
			ps.setInt(1, itemId);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				addressItem.setId(rs.getInt("id"));
				addressItem.setTitle(rs.getString("title"));
				// All three item tables share the cityid column, which is why one reader covers
				// areas, quarters and streets.
				addressItem.setCityId(rs.getInt("cityid"));
			}
			rs.close();
			ps.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return addressItem;
	}

	//получение данных об одном доме по айди
	public AddressHouse getHouse(int houseId)
	{
		AddressHouse addressHouse = new AddressHouse();
		try {
			// The street join supplies the city id that the house row lacks; because it is a LEFT
			// JOIN, a house with no matching street still loads, and getInt reads the SQL NULL
			// city id as 0.
			String sql = "SELECT * FROM address_house AS house LEFT JOIN address_street AS street ON house.streetId=street.id " +
					"  WHERE house.id=?";
			PreparedStatement ps = con.prepareStatement(sql);
			ps.setInt(1, houseId);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				// Table-qualified labels such as house.id tell apart the id columns of the two
				// joined tables.
				addressHouse.setId(rs.getInt("house.id"));
				addressHouse.setAreaId(rs.getInt("house.areaid"));
				addressHouse.setComment(rs.getString("house.comment"));
				addressHouse.setFrac(rs.getString("house.frac"));
				addressHouse.setQuarterId(rs.getInt("house.quarterid"));
				addressHouse.setStreetId(rs.getInt("house.streetid"));
				addressHouse.setHouse(rs.getInt("house.house"));
				addressHouse.setCityId(rs.getInt("street.cityId"));
				addressHouse.setAmount(rs.getInt("house.amount"));
				addressHouse.setDate(TimeUtils.convertSqlDateToDate(rs.getDate("house.dt")));
				addressHouse.setPodRange(rs.getString("house.pod_diapazon"));
				addressHouse.setBoxIndex(rs.getString("house.box_index"));
			}
			rs.close();
			ps.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return addressHouse;
	}

	//-----------------работа с кастомными/локальными полями--------------
	
	//Получение всех локальных полей обьекта
	public Map<String, String> getAddressParams(String tableId, int recordId)
	{
		// Each key appears once in the map, so if address_config held the same key twice for one
		// record, the later row overwrites the earlier.
		Map<String, String> map = new HashMap<>();
		try {
			String sql = "SELECT * FROM address_config WHERE table_id=? AND record_id=?";
			PreparedStatement ps = con.prepareStatement(sql);
			ps.setString(1, tableId);
			ps.setInt(2, recordId);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				map.put(rs.getString("key"), rs.getString("value"));
			}
			rs.close();
			ps.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return map;
	}

	//Искусственное разделение запросов( надо переработать) - получение одного локального поля
	public String getAddressParam(String tableId, int recordId, String key)
	{
		// Stays null when this record has no row for the key; with several rows, the last value
		// read wins.
		String result = null;
		try {
			String sql = "SELECT * FROM address_config WHERE table_id=? AND record_id=? AND address_config.key=?";
			PreparedStatement ps = con.prepareStatement(sql);
			ps.setString(1, tableId);
			ps.setInt(2, recordId);
			ps.setString(3, key);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				result = rs.getString("value");
			}
			rs.close();
			ps.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	//Удаление/добавление одного локального поля
	public void updateAddressParams(String tableId, int recordId, String key, String value)
	{
		try {
			String sql = null;
			//Удаляем запись
			sql = "DELETE FROM address_config WHERE table_id=? AND record_id=? AND address_config.key=? ";
			// Running the DELETE before the INSERT replaces any earlier rows for this table,
			// record and key with a single new row.
			PreparedStatement psDelete = con.prepareStatement(sql);
			psDelete.setString(1, tableId);
			psDelete.setInt(2, recordId);
			psDelete.setString(3, key);
			psDelete.executeUpdate();
			psDelete.close();

			//Записываем в базу новые данные
			sql = "INSERT INTO address_config SET table_id=?, value=?, record_id=?, address_config.key=?";
			// This statement uses the INSERT ... SET form, and its bind order (table_id, value,
			// record_id, key) differs from the DELETE above, so the indexes must follow this
			// statement's own text.
			PreparedStatement psUpdate = con.prepareStatement(sql);
			psUpdate.setString(1, tableId);
			psUpdate.setString(2, value);
			psUpdate.setInt(3, recordId);
			psUpdate.setString(4, key);
			psUpdate.executeUpdate();
			psUpdate.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//Получение с удалением всех локальных полей
	public void deleteAddressParams(String tableId, int recordId)
	{
		try {
			String sql = null;
			//Определяемся с тем что нам удалять
			List<Integer> streetIdList = new ArrayList<>();
			List<Integer> areaIdList = new ArrayList<>();
			List<Integer> quarterIdList = new ArrayList<>();
			// Only a city cascades. Its streets, areas and quarters keep their own address_config
			// rows under their own table names, and these are removed together with the city's
			// rows.
			if (tableId.equals(TABLE_ADDRESS_CITY)) {
				//получаем список улиц
				sql = "SELECT * FROM address_street WHERE cityid=?";
				PreparedStatement streetPS = con.prepareStatement(sql);
				streetPS.setInt(1, recordId);
				ResultSet rs = streetPS.executeQuery();
				while (rs.next()) {
					// The ids are gathered first, and the deletions run only after all three
					// lookups, as one IN statement per table.
					streetIdList.add(rs.getInt("id"));
				}
				//получаем список округов
				sql = "SELECT * FROM address_area WHERE cityid=?";
				PreparedStatement areaPS = con.prepareStatement(sql);
				areaPS.setInt(1, recordId);
				rs = areaPS.executeQuery();
				while (rs.next()) {
					areaIdList.add(rs.getInt("id"));
				}
				//получаем список районов
				sql = "SELECT * FROM address_quarter WHERE cityid=?";
				PreparedStatement quarterPS = con.prepareStatement(sql);
				quarterPS.setInt(1, recordId);
				rs = quarterPS.executeQuery();
				while (rs.next()) {
					quarterIdList.add(rs.getInt("id"));
				}

				rs.close();
				streetPS.close();
				areaPS.close();
				quarterPS.close();
				//Удаляем районы и округи города из настроечной таблицы
				if (areaIdList.size() > 0) {
					// Utils.toString(list, 0) is expected to produce a comma-separated id list
					// that deleteExtraAddressParams can split on ",".
					deleteExtraAddressParams(TABLE_ADDRESS_AREA, Utils.toString(areaIdList, 0), null);
				}
				//Удаляем улицы города из настроечной таблицы
				if (streetIdList.size() > 0) {
					// Each cascade runs only for a non-empty list, because an empty id string
					// cannot be split into numbers in deleteExtraAddressParams.
					deleteExtraAddressParams(TABLE_ADDRESS_STREET, Utils.toString(streetIdList, 0), null);
				}
				//Удаляем районы города из настроечной таблицы
				if (quarterIdList.size() > 0) {
					deleteExtraAddressParams(TABLE_ADDRESS_QUARTER, Utils.toString(quarterIdList, 0), null);
				}
			}
			//Удаляем запись
			deleteExtraAddressParams(tableId, String.valueOf(recordId), null);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//Дополнительные адресные параметры для удаления параметров. Нужное разделение, чтобы можно было удалить любое количество записей
	// в зависимости от контекста
	public void deleteExtraAddressParams(String tableId, String recordId, String key)
	{
		try {
			String sql = null;
			// recordId is a comma-separated list. For example, "3, 8, 12" splits into "3", " 8"
			// and " 12", and a single id such as "5" gives one element.
			String[] ids = recordId.split(",");
			StringBuilder placeholders = new StringBuilder();
			for (int i = 0; i < ids.length; i++) {
				// Builds one ? for each id, so three ids give "?, ?, ?" and every value is bound
				// instead of concatenated.
				placeholders.append(i > 0 ? ", ?" : "?");
			}
			if (key == null) // удаление всех записей
				sql = "DELETE FROM address_config WHERE table_id=? AND record_id IN (" + placeholders + ")";
			else
				// удаление экземпляоров одного поля
				sql = "DELETE FROM address_config WHERE table_id=?  AND address_config.key=? AND record_id IN (" + placeholders
						+ ")";
			PreparedStatement psDelete = con.prepareStatement(sql);
			// Binding follows the order of the SQL text: table_id, then key when present, then the
			// ids. With key null and ids 3, 8 and 12, they take indexes 1, 2, 3 and 4.
			int index = 1;
			psDelete.setString(index++, tableId);
			if (key != null) {
				psDelete.setString(index++, key);
			}
			for (String id : ids) {
				// trim() removes the spaces around each piece, so " 8" becomes 8. A piece that is
				// not a number throws before executeUpdate, the catch prints it, and nothing is
				// deleted.
				psDelete.setInt(index++, Integer.parseInt(id.trim()));
			}
			psDelete.executeUpdate();
			psDelete.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//----------------Поисковае сущности ( нужно переработать)-------------------

	//Страны
	public void searchCountryList(SearchResult<AddressCountry> searchResult, String countryMask)
	{
		// A null searchResult makes the call do nothing; otherwise matching rows are appended to
		// the caller's list and its page is updated, and nothing is returned.
		if (searchResult != null) {
			Page page = searchResult.getPage();
			List<AddressCountry> list = searchResult.getList();

			try {
				int index = 1;
				ResultSet rs = null;
				PreparedStatement ps = null;

				StringBuilder query = new StringBuilder();
				// SQL_CALC_FOUND_ROWS is MySQL syntax for counting all matches despite a LIMIT,
				// which is why page.processFoundRows runs on the same connection straight after
				// the rows are read.
				query.append("SELECT SQL_CALC_FOUND_ROWS * FROM ");
				query.append(TABLE_ADDRESS_COUNTRY).append(" AS country ");
				// WHERE true lets each optional filter be appended as " AND ..." without tracking
				// whether it is the first one.
				query.append(" WHERE true");

				if (countryMask != null && !countryMask.isEmpty()) {
					// The mask is bound exactly as given, so any % or _ wildcards must come from
					// the caller; without them, LIKE matches the whole title.
					query.append(" AND country.title LIKE ?");
				}

				query.append(" ORDER BY country.title");

				if (page != null) {
					// The page's clause goes after ORDER BY, so each page is a slice of the sorted
					// list.
					query.append(page.sqlLimit());
				}

				ps = con.prepareStatement(query.toString());
				if (countryMask != null && !countryMask.isEmpty()) {
					ps.setString(index++, countryMask);
				}

				rs = ps.executeQuery();
				while (rs.next()) {
					// The row is read with the country. prefix, which matches the AS country alias
					// above.
					list.add(getAddressCountry(rs, "country."));
				}
				rs.close();
				page.processFoundRows(con);
				ps.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	//Города
	public void searchCityList(SearchResult<AddressCity> searchResult, int countryId, String cityMask,
			boolean loadCountryInfo)
	{
		if (searchResult != null) {
			Page page = searchResult.getPage();
			List<AddressCity> list = searchResult.getList();

			try {
				int index = 1;
				ResultSet rs = null;
				PreparedStatement ps = null;

				StringBuilder query = new StringBuilder();
				query.append("SELECT SQL_CALC_FOUND_ROWS * FROM ");
				query.append(TABLE_ADDRESS_CITY).append(" AS city ");
				if (loadCountryInfo) {
					// Country columns exist only when this join is added, so country data is read
					// below only under the same flag.
					query.append(" LEFT JOIN ").append(TABLE_ADDRESS_COUNTRY).append(" AS country ON city.country_id=country.id");
				}
				query.append(" WHERE true");
				if (countryId > 0) {
					// countryId is an int appended as a literal, and zero or a negative value
					// means no country filter.
					query.append(" AND city.country_id=").append(countryId);
				}
				if (cityMask != null && !cityMask.isEmpty()) {
					query.append(" AND city.title LIKE ?");
				}

				query.append(" ORDER BY city.title");

				if (page != null) {
					query.append(page.sqlLimit());
				}

				ps = con.prepareStatement(query.toString());
				if (cityMask != null && !cityMask.isEmpty()) {
					ps.setString(index++, cityMask);
				}

				rs = ps.executeQuery();
				while (rs.next()) {
					AddressCity addressCity = getAddressCityData(rs, "city.");
					if (loadCountryInfo) {
						// One result row carries both tables' columns, told apart by the city. and
						// country. prefixes.
						addressCity.setAddressCountry(getAddressCountry(rs, "country."));
					}
					list.add(addressCity);
				}
				rs.close();
				page.processFoundRows(con);
				ps.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	//округа
	public void searchAreaList(SearchResult<AddressItem> searchResult, int cityId, String areaMask, boolean loadCountryInfo,
			boolean loadCityInfo)
	{
		// The three public item searches differ only in the table they pass, and all of them
		// return AddressItem rows.
		searchItemList(searchResult, TABLE_ADDRESS_AREA, cityId, areaMask, loadCountryInfo, loadCityInfo);
	}

	//районы
	public void searchQuarterList(SearchResult<AddressItem> searchResult, int cityId, String quarterMask, boolean loadCountryInfo,
			boolean loadCityInfo)
	{
		searchItemList(searchResult, TABLE_ADDRESS_QUARTER, cityId, quarterMask, loadCountryInfo, loadCityInfo);
	}

	//улицы
	public void searchStreetList(SearchResult<AddressItem> searchResult, int cityId, String streetMask, boolean loadCountryInfo,
			boolean loadCityInfo)
	{
		searchItemList(searchResult, TABLE_ADDRESS_STREET, cityId, streetMask, loadCountryInfo, loadCityInfo);
	}

	//одноуровневые сущности - округа, районы, улицы
	private void searchItemList(SearchResult<AddressItem> searchResult, String tableName, int cityId, String itemMask,
			boolean loadCountryInfo, boolean loadCityInfo)
	{
		if (searchResult != null) {
			Page page = searchResult.getPage();
			List<AddressItem> list = searchResult.getList();

			try {
				int index = 1;
				ResultSet rs = null;
				PreparedStatement ps = null;

				StringBuilder query = new StringBuilder();
				query.append("SELECT SQL_CALC_FOUND_ROWS * FROM ");
				query.append(tableName).append(" AS item ");

				if (loadCityInfo) {
					// Country is reachable only through city, so loadCountryInfo has an effect
					// only when loadCityInfo is also true.
					query.append(" LEFT JOIN ").append(TABLE_ADDRESS_CITY).append(" AS city ON item.cityid=city.id");
					if (loadCountryInfo) {
						query.append(" LEFT JOIN ").append(TABLE_ADDRESS_COUNTRY)
								.append(" AS country ON city.country_id=country.id");
					}
				}

				query.append(" WHERE true");
				if (cityId > 0) {
					query.append(" AND item.cityid=").append(cityId);
				}
				if (itemMask != null && !itemMask.isEmpty()) {
					query.append(" AND item.title LIKE ?");
				}

				query.append(" ORDER BY item.title");

				if (page != null) {
					query.append(page.sqlLimit());
				}

				ps = con.prepareStatement(query.toString());
				if (itemMask != null && !itemMask.isEmpty()) {
					ps.setString(index++, itemMask);
				}

				rs = ps.executeQuery();
				while (rs.next()) {
					// A null item means its columns could not be read; that row is skipped instead
					// of the whole search failing.
					AddressItem addressItem = getAddressItemData(rs, "item.");
					if (addressItem != null) {
						if (loadCityInfo) {
							AddressCity addressCity = getAddressCityData(rs, "city.");
							addressItem.setAddressCity(addressCity);
							if (loadCountryInfo) {
								addressCity.setAddressCountry(getAddressCountry(rs, "country."));
							}
						}
						list.add(addressItem);
					}
				}
				rs.close();
				page.processFoundRows(con);
				ps.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	//дома
	public void searchHouseList(SearchResult<AddressHouse> searchResult, int areaId, int quarterId, int streetId,
			String houseFrac, boolean loadInfo, boolean loadCityInfo, boolean loadCountryInfo)
	{
		if (searchResult != null) {
			Page page = searchResult.getPage();
			List<AddressHouse> list = searchResult.getList();

			try {
				int index = 1;
				ResultSet rs = null;
				PreparedStatement ps = null;

				StringBuilder query = new StringBuilder();
				query.append("SELECT SQL_CALC_FOUND_ROWS * FROM ");
				query.append(TABLE_ADDRESS_HOUSE).append(" AS house ");

				// One flag controls all three item joins, and the city lookup further down reads
				// the items attached under this flag.
				if (loadInfo) {
					query.append(" LEFT JOIN ").append(TABLE_ADDRESS_AREA)
							.append(" AS area ON area.id=house.areaid");
					query.append(" LEFT JOIN ").append(TABLE_ADDRESS_QUARTER)
							.append(" AS quarter ON quarter.id=house.quarterid");
					query.append(" LEFT JOIN ").append(TABLE_ADDRESS_STREET)
							.append(" AS street ON street.id=house.streetid");
				}
				query.append(" WHERE true");
				if (areaId > 0) {
					query.append(" AND house.areaid=").append(areaId);
				}
				if (quarterId > 0) {
					query.append(" AND house.quarterid=").append(quarterId);
				}
				if (streetId > 0) {
					query.append(" AND house.streetid=").append(streetId);
				}
				// houseFrac holds the house number and fraction together, and AddressUtils splits
				// them; the number filter is added only when the parsed value is above -1, the
				// default passed to parseInt.
				int house = Utils.parseInt(AddressUtils.getHouse(houseFrac), -1);
				if (house > -1) {
					query.append(" AND house.house=").append(house);
				}
				String frac = AddressUtils.getHouseFrac(houseFrac);
				// An empty fraction adds no filter; otherwise the fraction becomes the only bound
				// parameter and is matched with LIKE.
				if (!frac.isEmpty()) {
					query.append(" AND house.frac LIKE ?");
				}

				// Sorting by number and then by fraction keeps, for example, 5, 5a and 6 in house
				// order.
				query.append(" ORDER BY house.house, house.frac");

				if (page != null) {
					query.append(page.sqlLimit());
				}

				ps = con.prepareStatement(query.toString());
				if (!frac.isEmpty()) {
					ps.setString(index++, frac);
				}

				rs = ps.executeQuery();
				while (rs.next()) {
					AddressHouse addressHouse = getAddressHouseData(rs, "house.");
					if (addressHouse != null) {
						if (loadInfo) {
							addressHouse.setAddressArea(getAddressItemData(rs, "area."));
							addressHouse.setAddressQuarter(getAddressItemData(rs, "quarter."));
							addressHouse.setAddressStreet(getAddressItemData(rs, "street."));
						}
						list.add(addressHouse);
					}
				}
				rs.close();
				page.processFoundRows(con);
				ps.close();

				// Cities come from a second query instead of a join, so the paged house query
				// stays the same. Each house supplies at most one city id, taken from its street,
				// else its quarter, else its area.
				if (loadCityInfo) {
					StringBuilder cityIds = new StringBuilder();
					for (AddressHouse addressHouse : list) {
						AddressItem addressItem = addressHouse.getAddressStreet();
						if (addressItem != null) {
							// Each id is written with a leading ", ", so houses with cities 5, 5
							// and 7 build ", 5, 5, 7".
							cityIds.append(", ").append(addressItem.getCityId());
						} else {
							addressItem = addressHouse.getAddressQuarter();
							if (addressItem != null) {
								cityIds.append(", ").append(addressItem.getCityId());
							} else {
								addressItem = addressHouse.getAddressArea();
								if (addressItem != null) {
									cityIds.append(", ").append(addressItem.getCityId());
								}
							}
						}
					}
					if (cityIds.length() > 0) {
						Map<Integer, AddressCity> addressCityMap = new HashMap<Integer, AddressCity>();

						query = new StringBuilder();
						query.append("SELECT * FROM ");
						query.append(TABLE_ADDRESS_CITY).append(" AS city ");
						if (loadCountryInfo) {
							query.append(" LEFT JOIN ").append(TABLE_ADDRESS_COUNTRY)
									.append(" AS country ON country.id=city.country_id");
						}
						// substring(2) removes the leading ", ", so ", 5, 5, 7" becomes "5, 5, 7".
						// Repeated ids are harmless inside IN, and the ids are ints read from
						// rows, so they are concatenated.
						query.append(" WHERE city.id IN ( ").append(cityIds.substring(2)).append(" )");

						ps = con.prepareStatement(query.toString());
						rs = ps.executeQuery();
						while (rs.next()) {
							AddressCity addressCity = getAddressCityData(rs, "city.");
							if (loadCountryInfo && addressCity != null) {
								addressCity.setAddressCountry(getAddressCountry(rs, "country."));
							}
							// Keyed by city id so that the items are linked by lookup below; an
							// item whose city id did not enter the query, such as a quarter of a
							// house that also has a street, gets null.
							addressCityMap.put(addressCity.getId(), addressCity);
						}
						rs.close();
						ps.close();
						for (AddressHouse addressHouse : list) {
							AddressItem addressItem = addressHouse.getAddressStreet();
							if (addressItem != null) {
								addressItem.setAddressCity(addressCityMap.get(addressItem.getCityId()));
							}
							addressItem = addressHouse.getAddressQuarter();
							if (addressItem != null) {
								addressItem.setAddressCity(addressCityMap.get(addressItem.getCityId()));
							}
							addressItem = addressHouse.getAddressArea();
							if (addressItem != null) {
								addressItem.setAddressCity(addressCityMap.get(addressItem.getCityId()));
							}
						}
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	//------------Старая везистемная часть----------------------------

	// Получение адреса
	public AddressStruct getAddress(int cid, int pid)
	{
		AddressStruct as = new AddressStruct();
		try {
			// The columns are read by position below, so the order of this SELECT list and the
			// indexes 1 to 14 must change together.
			String query = "SELECT aarea.title, acity.title, params.comment, params.flat,  params.floor, ahouse.frac, "
					+ "ahouse.house, ahouse.box_index, params.pod,  aquarter.title, params.room, astreet.title, params.hid, params.address "
					+ "FROM contract_parameter_type_2 as params "
					+ "LEFT JOIN address_house as ahouse ON params.hid = ahouse.id "
					+ "LEFT JOIN address_area as aarea ON ahouse.areaid = aarea.id "
					+ "LEFT JOIN address_street as astreet ON ahouse.streetid = astreet.id "
					+ "LEFT JOIN address_city as acity ON astreet.cityid = acity.id "
					+ "LEFT JOIN address_quarter as aquarter ON ahouse.quarterid = aquarter.id "
					+ "WHERE params.cid = ? AND params.pid = ?";
			PreparedStatement ps = con.prepareStatement(query);
			ps.setInt(1, cid);
			ps.setInt(2, pid);
			ResultSet rs = ps.executeQuery();
			// Only the first matching row is used; with no row, the empty struct is returned.
			if (rs.next()) {
				as.setArea(rs.getString(1));
				as.setCity(rs.getString(2));
				as.setComment(rs.getString(3));
				as.setFlat(rs.getString(4));
				// A stored -1 for floor or pod is shown as an empty string.
				as.setFloor(rs.getString(5).equals("-1") ? "" : rs.getString(5));
				as.setFrac(rs.getString(6));
				as.setHouse(rs.getString(7));
				as.setIndex(rs.getString(8));
				as.setPod(rs.getString(9).equals("-1") ? "" : rs.getString(9));
				as.setQuarter(rs.getString(10));
				as.setRoom(rs.getString(11));
				as.setStreet(rs.getString(12));
				// hid is the house id joined to address_house, and it is kept so that the house
				// can be found again.
				as.setHouseId(rs.getInt(13));
				as.setFullAddress(rs.getString(14));
			}
			rs.close();
			ps.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return as;
	}

	// Обновление адреса в контракте
	public void updateAddress(int cid, int pid, AddressStruct addressStruct)
	{
		// The stored address text is rebuilt from the struct before any write, using a key of the
		// form cp.<pid> (cp.12 for pid 12), and is set back into the caller's struct.
		addressStruct.setFullAddress(AddressUtils.getAddress(setup, addressStruct, "cp." + pid));
		String query = null;
		PreparedStatement ps = null;

		try {
			// The contract's row is deleted first; then an UPDATE is tried, and an INSERT runs
			// when the UPDATE changes no rows.
			deleteAddressParam(cid, pid);
				query = "UPDATE contract_parameter_type_2 "
						+ "SET hid=?, pod=?, flat=?, room=?, floor=?, address=?, comment=? "
						+ "WHERE cid=? AND pid=?";
				ps = con.prepareStatement(query);
				// One helper fills both statements because the UPDATE and the INSERT list their
				// nine columns in the same order: hid, pod, flat, room, floor, address, comment,
				// cid, pid.
				setAddressPs(cid, pid, addressStruct, ps);

				if (ps.executeUpdate() == 0) {
					ps.close();
					query = "INSERT INTO contract_parameter_type_2 "
							+ "(hid, pod, flat, room, floor, address, comment, cid, pid) "
							+ "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";
					ps = con.prepareStatement(query);
					setAddressPs(cid, pid, addressStruct, ps);
					ps.executeUpdate();
				}
				ps.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Подготовка источника для обновления адреса
	private void setAddressPs(int cid, int pid, AddressStruct value, PreparedStatement ps) throws SQLException
	{
		ps.setInt(1, value.getHouseId());
		// pod and floor are stored as numbers, parsed from the struct's strings with
		// Utils.parseInt.
		ps.setInt(2, Utils.parseInt(value.getPod()));
		ps.setString(3, value.getFlat());
		ps.setString(4, value.getRoom());
		ps.setInt(5, Utils.parseInt(value.getFloor()));
		ps.setString(6, value.getFullAddress());
		ps.setString(7, value.getComment());
		ps.setInt(8, cid);
		ps.setInt(9, pid);
	}

	// Удаление адреса контракта из базы
	public void deleteAddressParam(int cid, int pid) throws SQLException
	{
		try {
			// A failure is printed here instead of passed on, so updateAddress goes on to its
			// UPDATE either way.
			String query = "DELETE FROM contract_parameter_type_2 WHERE cid = ? AND pid = ?";
			PreparedStatement ps = con.prepareStatement(query);
			ps.setInt(1, cid);
			ps.setInt(2, pid);
			ps.executeUpdate();
			ps.close();
		} catch (SQLException e) {
			e.printStackTrace();

		}
	}


	//-------------------Блок вспомогательных  API для взятия объектов результатов (нужно переработать/ возможно вынести в другое место)------


	//Страны
	private AddressCountry getAddressCountry(ResultSet rs, String prefix)
	{
		// Returns null instead of throwing when a column with this prefix is missing or
		// unreadable, so callers can test the result.
		AddressCountry addressCountry = new AddressCountry();
		try {
			addressCountry.setId(rs.getInt(prefix + "id"));
			addressCountry.setTitle(rs.getString(prefix + "title"));
		} catch (Exception e) {
			addressCountry = null;
		}
		return addressCountry;
	}

	//Города
	private AddressCity getAddressCityData(ResultSet rs, String prefix)
	{
		// The prefix must match the city alias in the calling query, as in city.id.
		AddressCity addressCity = new AddressCity();
		try {
			addressCity.setId(rs.getInt(prefix + "id"));
			addressCity.setCountryId(rs.getInt(prefix + "country_id"));
			addressCity.setTitle(rs.getString(prefix + "title"));
		} catch (Exception e) {
			addressCity = null;
		}
		return addressCity;
	}

	//Округа - районы - улицы
	private AddressItem getAddressItemData(ResultSet rs, String prefix)
	{
		// The prefix must match the alias used in the query: item., area., quarter. or street.
		AddressItem addressItem = new AddressItem();
		try {
			addressItem.setId(rs.getInt(prefix + "id"));
			addressItem.setCityId(rs.getInt(prefix + "cityid"));
			addressItem.setTitle(rs.getString(prefix + "title"));
		} catch (Exception e) {
			addressItem = null;
		}
		return addressItem;
	}

	//Дома
	private AddressHouse getAddressHouseData(ResultSet rs, String prefix)
	{
		// Reads only the columns that search results need; amount, dt, pod_diapazon and box_index
		// are loaded only by getHouse.
		AddressHouse addressHouse = new AddressHouse();
		try {
			addressHouse.setId(rs.getInt(prefix + "id"));
			addressHouse.setAreaId(rs.getInt(prefix + "areaid"));
			addressHouse.setQuarterId(rs.getInt(prefix + "quarterid"));
			addressHouse.setStreetId(rs.getInt(prefix + "streetid"));
			addressHouse.setHouse(rs.getInt(prefix + "house"));
			addressHouse.setFrac(rs.getString(prefix + "frac"));
			addressHouse.setComment(rs.getString(prefix + "comment"));
		} catch (Exception e) {
			addressHouse = null;
		}
		return addressHouse;
	}

	//-------------------Блок для добавления сущностей---------------------

	//Добавление города
	public void addCity(AddressCity city)
	{
		try {
			String query = "INSERT into address_city( country_id, title) VALUES(?, ?) ";

			PreparedStatement ps = con.prepareStatement(query);
			int idx = 1;
			ps.setInt(idx++, city.getCountryId());
			ps.setString(idx++, city.getTitle());

			ps.executeUpdate();
			// lastInsertId is read on the same connection straight after the insert, and the
			// generated id is written back into the caller's object.
			int cityId = ServerUtils.lastInsertId(con);
			city.setId(cityId);
			ps.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//Добавление улицы
	public void addStreet(AddressStreet street)
	{
		try {
			String query = "INSERT into address_street( cityid, title) VALUES(?, ?) ";

			PreparedStatement ps = con.prepareStatement(query);
			int idx = 1;
			ps.setInt(idx++, street.getCityId());
			ps.setString(idx++, street.getTitle());

			ps.executeUpdate();
			// Like addCity, this sets the new row's id on the caller's street object.
			int streetId = ServerUtils.lastInsertId(con);
			street.setId(streetId);
			ps.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//Добавление дома
	public void addHouse(AddressHouse house) throws BGException
	{
		try {
			String query = "INSERT INTO address_house SET areaid=?, quarterid=?, streetid=?, house=?, frac=?, box_index=?, "
					+ "amount=?, comment=?, dt=?, pod_diapazon=?";
			PreparedStatement ps = con.prepareStatement(query);

			int index = 1;
			ps.setInt(index++, house.getAreaId());
			ps.setInt(index++, house.getQuarterId());
			ps.setInt(index++, house.getStreetId());
			ps.setInt(index++, house.getHouse());
			ps.setString(index++, house.getFrac());
			ps.setString(index++, house.getBoxIndex());
			ps.setInt(index++, house.getAmount());
			ps.setString(index++, house.getComment());
			// The date goes through TimeUtils to become a java.sql.Date.
			ps.setDate(index++, TimeUtils.convertDateToSqlDate(house.getDate()));
			ps.setString(index++, house.getPodRange());

			ps.executeUpdate();
			house.setId(ServerUtils.lastInsertId(con));
			ps.close();
		} catch (Exception e) {
			// Unlike the other writers here, a failure reaches the caller as a BGException, with
			// the original cause attached.
			throw new BGException(e.getMessage(), e);
		}
	}

	//------------------Блок для редактирования сущностей---------------

	//Редактирование дома
	public void updateHouse(AddressHouse house)
	{
		try {
			// Eleven placeholders: the ten house columns in the same order as in addHouse, then
			// the id in the WHERE clause.
			String query = new StringBuilder().append("UPDATE ").append(TABLE_ADDRESS_HOUSE)
					.append(
							" SET areaid=?, quarterid=?, streetid=?, house=?, frac=?, box_index=?,amount=?, comment=?, dt=?, pod_diapazon=? WHERE id=?")
					.toString();
			int index = 1;

			PreparedStatement ps = con.prepareStatement(query);
			ps.setInt(index++, house.getAreaId());
			ps.setInt(index++, house.getQuarterId());
			ps.setInt(index++, house.getStreetId());
			ps.setInt(index++, house.getHouse());
			ps.setString(index++, house.getFrac());
			ps.setString(index++, house.getBoxIndex());
			ps.setInt(index++, house.getAmount());
			ps.setString(index++, house.getComment());
			ps.setDate(index++, TimeUtils.convertDateToSqlDate(house.getDate()));
			ps.setString(index++, house.getPodRange());
			ps.setInt(index++, house.getId());

			// An id that has no row updates nothing and raises no error.
			ps.executeUpdate();
			ps.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
