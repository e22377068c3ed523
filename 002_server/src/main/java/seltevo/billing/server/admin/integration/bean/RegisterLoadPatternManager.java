/*
 * Builds RegisterLoadPattern objects from server setup keys numbered from 1 under
 * "payment.load.pattern." or "charge.load.pattern.". Reading stops at the first number with no
 * title key, and a pattern whose keys fail is logged and left out while the numbering goes on.
 * Each public lookup rebuilds the whole list from setup.
 */
package seltevo.billing.server.admin.integration.bean;

import seltevo.billing.server.contract.bean.find.SearchContract;
import seltevo.billing.server.contract.bean.find.SearchContracts;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Utils;

/**
 * Менеджер объектов RegisterLoadPattern.
 */
public class RegisterLoadPatternManager
{
    private static final Logger log = Logger.getLogger( RegisterLoadPatternManager.class );

    private Setup setup;

    public RegisterLoadPatternManager( Setup setup )
    {
        this.setup = setup;
    }

    /**
     * Загружаем платежные шаблоны.
     * @return возвращает список шаблонов
     */
    public List<RegisterLoadPattern> getLoadPatterns(int regType)
    {
        return getPatterns(regType);
    }

    /**
     * Список шаблонов платежей из setup
     * @param registerType 0 - список шаблонов платежей, 1 - список шаблонов для расходов
     */
    private List<RegisterLoadPattern> getPatterns(int registerType)
    {
        List<RegisterLoadPattern> result = new ArrayList<RegisterLoadPattern>();

        String prefix = registerType == Register.CHARGE_REGISTER ? "charge.load.pattern." : "payment.load.pattern.";

        String title;
        int id = 0;

        // The number is incremented before the lookup, so the first key read is prefix plus 1;
        // with patterns 1, 2 and 4 the loop ends at 3 and 4 is never loaded.
        while( (title = setup.get( prefix + ++id, null )) != null )
        {
            if(id > 0)
            {
                try
                {
                    // The type list has no default and is split directly, so the pattern needs it;
                    // any exception in this block drops only this pattern through the catch below.
                    // A value "1,3" gives two items per row.
                    String[] balanceItemTypes = setup.get(
                            prefix + id + (registerType == Register.CHARGE_REGISTER ? ".charge_type" : ".payment_type") , null)
                            .split(",");
                    // Default 1 is a text file.
                    int type = setup.getInt( prefix + id + ".type", 1 );
                    RegisterLoadPattern registerPattern = new RegisterLoadPattern( setup, id, title, type,
                            balanceItemTypes, registerType);

                    // Reads the same key as the title.
                    String patternTitle = setup.get(prefix + id, null);
                    registerPattern.setPatternTitle( patternTitle );

                    String patternStr = setup.get( prefix + id + ".regexp", null);

                    // The regexp is optional: a text file without it is skipped with a log note,
                    // while DBF rows do not use it.
                    if ( Utils.notBlankString( patternStr ) )
                    {
                        registerPattern.setPattern( Pattern.compile( patternStr ) );
                    }

                    // The sum positions list is required in the same way as the type list.
                    String[] summas = setup.get( prefix + id + ".position_sum", null ).split( "," );
                    registerPattern.setSummaPos( summas );

                    String positionComment = setup.get( prefix + id + ".position_comment", null );
                    // Positions of 0 or less are not set, leaving 0, which means unused.
                    if ( Utils.parseInt(positionComment) > 0 )
                    {
                        registerPattern.setCommentPos( Utils.parseInt(positionComment) );
                    }

                    String idPos = setup.get( prefix + id + ".position_id", null );
                    if ( Utils.parseInt(idPos) > 0 )
                    {
                        registerPattern.setIdPos( Utils.parseInt(idPos) );
                    }

                    // A date position requires a valid SimpleDateFormat pattern; a failure becomes
                    // a BGException that drops this pattern.
                    int positionDate = setup.getInt( prefix + id + ".position_date", 0 );
                    if ( positionDate > 0 )
                    {
                        registerPattern.setDatePos( positionDate );
                        try
                        {
                            registerPattern.setDateFormat(new SimpleDateFormat( setup.get(prefix + id + ".date_format", null) ));
                        }
                        catch( Exception e )
                        {
                            throw new BGException("Date format parse error");
                        }
                    }

                    // The search.* keys configure SearchContracts, and at least one search must
                    // have a nonzero position, otherwise the pattern is rejected.
                    ParameterMap searchParams = setup.sub( prefix + id +".search." );

                    Map<String, String> params = new HashMap<String, String>();
                    for( Map.Entry<String, String> entry : searchParams.entrySet() )
                    {
                        params.put( entry.getKey(), entry.getValue() );
                    }

                    SearchContracts searches = new SearchContracts( params );
                    boolean none = true;
                    for( SearchContract s : searches.searchContracts )
                    {
                        if( s.pos != 0 )
                        {
                            none = false;
                            break;
                        }
                    }
                    if( none )
                        throw new Exception( " one of search position must be defined " );

                    registerPattern.setSearchContracts( searches );

                    String encoding = setup.get( prefix + id + ".encoding", "UTF-8" );
                    registerPattern.setEncoding( encoding );

                    String replace = setup.get( prefix + id + ".summa.replace", null );
                    if ( Utils.notBlankString( replace ) )
                    {
                        registerPattern.setSummaReplace( replace );
                    }

                    // Default 1 zeroes the DBF code page byte; 0 or less turns that off.
                    boolean zeroEncoding = setup.getInt( prefix + id + ".encoding.clear", 1 ) > 0;
                    registerPattern.setZeroEncoding( zeroEncoding );

                    result.add( registerPattern );
                }
                catch( Exception ex )
                {
                    // Only the message is logged, and the loop goes on to the next number.
                    log.error( " error loading " + (registerType == Register.CHARGE_REGISTER ? "Charge" : "Payment") + " Load Pattern " + ex.getMessage() );
                }
            }

        }
        return result;
    }

    /**
     * возвращает платежные шаблоны по идентификатору
     */
    public Map<Integer, RegisterLoadPattern> getLoadPatternMap()
    {
        Map<Integer, RegisterLoadPattern> result = new HashMap<Integer, RegisterLoadPattern>();
        // Only payment patterns are mapped, never charge patterns.
        for( RegisterLoadPattern pattern : getLoadPatterns(Register.PAYMENT_REGISTER) )
        {
            result.put( pattern.getId(), pattern );
        }
        return result;
    }

    public RegisterLoadPattern getLoadPatternById(int id, int registerType)
    {
        RegisterLoadPattern result = null;

        // Returns the first pattern with that id, or null if none; every call reloads from setup.
        for( RegisterLoadPattern pattern : getLoadPatterns(registerType) )
        {
            if( pattern.getId() == id )
            {
                result = pattern;
                break;
            }
        }
        return result;
    }

    /**
     * Возвращает объект {@link RegisterLoadPattern}, используемый для загрузки платежей, по идентификатору этого шаблона
     *
     * @deprecated use getLoadPatternById
     */
    @Deprecated
    public RegisterLoadPattern getLoadPatternByID(int id, int registerType)
    {
        return getLoadPatternById( id, registerType );
    }
}
