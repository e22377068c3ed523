/*
 * Answers a paged address-directory search chosen by the "mode" request parameter and writes the
 * hits as XML rows under rootNode. doAction builds a directory/table/data element chain and lets
 * AddressManager fill a SearchResult with countries, cities, streets, quarters, areas or houses.
 * Each hit becomes a row element with its own id and title, plus the ids and titles of its parent
 * city and country where they are loaded. After the rows, the page held by the SearchResult is
 * copied onto the table element. Text filters for every mode except houses pass through getMask,
 * which turns the search text and its companion mode parameter into a LIKE pattern.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.admin.action.base.ActionBase;
import seltevo.billing.server.admin.bean.AddressCity;
import seltevo.billing.server.admin.bean.AddressCountry;
import seltevo.billing.server.admin.bean.AddressHouse;
import seltevo.billing.server.admin.bean.AddressItem;
import seltevo.billing.server.admin.bean.AddressManager;

import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.common.model.SearchResult;

public class ActionSearchAddressDirectory extends ActionBase
{
    @Override
    @SuppressWarnings("unchecked")
    public void doAction() throws SQLException, BGException
    {
        // A null default sends an absent mode to the exception at the end instead of letting it be
        // treated as some mode.
        String mode = getParameter("mode", null);
        if (mode != null)
        {
            // The element chain is created before the mode is checked, so an unknown mode still
            // gets an empty directory/table/data tree and no page attribute.
            Element directory = createElement(rootNode, "directory");
            Element table = createElement(directory, "table");
            Element data = createElement(table, "data");

            // A new AddressManager is built for each request on the action's connection and setup.
            AddressManager addressManager = new AddressManager(con, setup);
            // Mode is matched case-insensitively and without surrounding blanks, so " City "
            // selects the city branch.
            mode = mode.toLowerCase().trim();

            if ("country".equals(mode))
            {
                // список стран
                SearchResult<AddressCountry> searchResult = new SearchResult<AddressCountry>();
                // The requested page is set before the search, and setPageAttribute later reads
                // the page back from the same object.
                searchResult.setPage(getPage());
                // getMask("searchCountry") reads searchCountry and searchCountryMode; for example,
                // text "Ru" with no mode searches for "%Ru%".
                addressManager.searchCountryList(searchResult, getMask("searchCountry"));
                for (AddressCountry addressCountry : searchResult.getList())
                {
                    Element row = createElement(data, "row");
                    row.setAttribute("id", String.valueOf(addressCountry.getId()));
                    row.setAttribute("title", addressCountry.getTitle());
                }
                setPageAttribute(table, searchResult.getPage());
            }
            else if ("city".equals(mode))
            {
                // список городов
                SearchResult<AddressCity> searchResult = new SearchResult<AddressCity>();
                searchResult.setPage(getPage());
                // countryId falls back to -1 when the request has no such parameter.
                addressManager.searchCityList(searchResult, getIntParameter("countryId", -1), getMask("searchCity"), true);
                for (AddressCity addressCity : searchResult.getList())
                {
                    Element row = createElement(data, "row");
                    row.setAttribute("id", String.valueOf(addressCity.getId()));
                    row.setAttribute("country_id", String.valueOf(addressCity.getCountryId()));
                    row.setAttribute("title", addressCity.getTitle());
                    // country_title is written as "-" first and is overwritten only when the city
                    // has a loaded country, so every row has the attribute.
                    row.setAttribute("country_title", "-");
                    AddressCountry addressCountry = addressCity.getAddressCountry();
                    if (addressCountry != null)
                    {
                        row.setAttribute("country_title", addressCountry.getTitle());
                    }
                }
                setPageAttribute(table, searchResult.getPage());
            }
            else if ("street".equals(mode) || "quarter".equals(mode) || "area".equals(mode))
            {
                // Streets, quarters and areas share this branch because all three come back as
                // AddressItem rows with the same city and country attributes. Only the search call
                // and its mask parameter differ, and each filters by cityId, which is -1 when
                // absent.
                SearchResult<AddressItem> searchResult = new SearchResult<AddressItem>();
                searchResult.setPage(getPage());
                if ("street".equals(mode))
                {
                    addressManager.searchStreetList(searchResult, getIntParameter("cityId", -1), getMask("searchStreet"), true, true);
                }
                else if ("quarter".equals(mode))
                {
                    addressManager.searchQuarterList(searchResult, getIntParameter("cityId", -1), getMask("searchQuarter"), true, true);
                }
                else if ("area".equals(mode))
                {
                    addressManager.searchAreaList(searchResult, getIntParameter("cityId", -1), getMask("searchArea"), true, true);
                }
                for (AddressItem addressItem : searchResult.getList())
                {
                    Element row = createElement(data, "row");
                    row.setAttribute("id", String.valueOf(addressItem.getId()));
                    row.setAttribute("city_id", String.valueOf(addressItem.getCityId()));
                    row.setAttribute("title", addressItem.getTitle());
                    // city_title and country_title default to "-", but country_id is added only
                    // when a country is found, so a row may lack that attribute.
                    row.setAttribute("city_title", "-");
                    row.setAttribute("country_title", "-");
                    AddressCity addressCity = addressItem.getAddressCity();
                    if (addressCity != null)
                    {
                        row.setAttribute("city_title", addressCity.getTitle());
                        AddressCountry addressCountry = addressCity.getAddressCountry();
                        if (addressCountry != null)
                        {
                            row.setAttribute("country_title", addressCountry.getTitle());
                            row.setAttribute("country_id", String.valueOf(addressCountry.getId()));
                        }
                    }
                }

                setPageAttribute(table, searchResult.getPage());
            }
            else if ("house".equals(mode))
            {
                // Each of the three ids defaults to -1 when absent, and all three go to
                // searchHouseList together.
                int areaId = getIntParameter("areaId", -1);
                int quarterId = getIntParameter("quarterId", -1);
                int streetId = getIntParameter("streetId", -1);
                SearchResult<AddressHouse> searchResult = new SearchResult<AddressHouse>();
                searchResult.setPage(getPage());
                // The house filter text is passed raw from searchHouse, not through getMask, so no
                // % wildcards are added here.
                addressManager.searchHouseList(searchResult, areaId, quarterId, streetId, getParameter("searchHouse"), true, true, true);
                for (AddressHouse addressHouse : searchResult.getList())
                {
                    Element row = createElement(data, "row");
                    row.setAttribute("id", String.valueOf(addressHouse.getId()));
                    row.setAttribute("area_id", String.valueOf(addressHouse.getAreaId()));
                    row.setAttribute("quarter_id", String.valueOf(addressHouse.getQuarterId()));
                    row.setAttribute("street_id", String.valueOf(addressHouse.getStreetId()));
                    row.setAttribute("house", addressHouse.getHouseFrac());
                    row.setAttribute("comment", addressHouse.getComment());

                    AddressItem addressItem = null;
                    // submode picks which parent item the row describes: 1 the quarter, 2 the
                    // area, and 0 (the default) or any other value the street. It is read for
                    // every row but has the same value for the whole request.
                    int submode = getIntParameter("submode", 0);
                    if (submode == 1)
                    {
                        addressItem = addressHouse.getAddressQuarter();
                    }
                    else if (submode == 2)
                    {
                        addressItem = addressHouse.getAddressArea();
                    }
                    else
                    {
                        addressItem = addressHouse.getAddressStreet();
                    }

                    // Titles start as "-" so they are present even when the chosen parent, its
                    // city or its country is missing. The matching item_id, city_id and country_id
                    // attributes appear only when that object exists.
                    row.setAttribute("item_title", "-");
                    row.setAttribute("city_title", "-");
                    row.setAttribute("country_title", "-");
                    if (addressItem != null)
                    {
                        row.setAttribute("item_title", addressItem.getTitle());
                        row.setAttribute("item_id", String.valueOf(addressItem.getId()));
                        AddressCity addressCity = addressItem.getAddressCity();
                        if (addressCity != null)
                        {
                            row.setAttribute("city_title", addressCity.getTitle());
                            row.setAttribute("city_id", String.valueOf(addressCity.getId()));
                            AddressCountry addressCountry = addressCity.getAddressCountry();
                            if (addressCountry != null)
                            {
                                row.setAttribute("country_title", addressCountry.getTitle());
                                row.setAttribute("country_id", String.valueOf(addressCountry.getId()));
                            }
                        }
                    }
                }
                setPageAttribute(table, searchResult.getPage());
            }
        }
        else
        {
            // Reached only when the request has no mode parameter; an unrecognised mode does not
            // throw.
            throw new BGMessageException("Parameter \"mode\" - not found!");
        }
    }

    /**
     * Builds a LIKE pattern from parameter name and its companion name+"Mode". "start" gives
     * "abc%", "end" gives "%abc", and "subs" or no mode gives "%abc%". Any other mode gives the bare
     * text "abc". An empty or absent text gives "".
     */
    private String getMask(String name)
    {
        StringBuilder mask = new StringBuilder();

        String searchText = getParameter(name);
        String searchMode = getParameter(name + "Mode");

        if (searchText != null && !searchText.isEmpty())
        {
            if (searchMode == null || "subs".equals(searchMode) || "end".equals(searchMode))
            {
                mask.append('%');
            }
            mask.append(searchText);
            if (searchMode == null || "subs".equals(searchMode) || "start".equals(searchMode))
            {
                mask.append('%');
            }
        }

        return mask.toString();
    }
}
