/*
 * Turns an uploaded payment or charge file into a saved Register with one RegisterItem per balance
 * item type for each good row. loadRegister saves an empty register, then splits a text file into
 * lines matched by the regular expression, or writes a DBF file to a temp file and reads its
 * records as string arrays. Each row's fields go to processString, which stores the row's
 * contract, sums, date, comment and unique id in instance fields and returns null or an error
 * message. processParseResult then reads those fields to write the items or log the error, so the
 * two must run in that order for the same row, and an instance handles only one load at a time.
 * Summa positions and the contract search must be set before loading.
 */
package seltevo.billing.server.admin.integration.bean;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.find.SearchContracts;

import com.linuxense.javadbf.DBFReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.sql.Connection;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;

/**
 * Устройство для загрузки платежей.
 */
public class RegisterLoadPattern
{
    /**
     * pReplaceDelim splits summaReplace into rules and pArrow splits each rule into a regex and
     * its replacement; for example "\s=>|,=>." turns "1 234,50" into "1234.50", because "\s=>"
     * splits to a single part and so is replaced by an empty string.
     */
    private static final Pattern pReplaceDelim = Pattern.compile( "\\|" ), pArrow = Pattern.compile( "=>" );
    
    /**
     * Values of fileType; the manager's default type 1 means a text file.
     */
    public static final int TYPE_TXT = 1;
    public static final int TYPE_DBF = 2;

    private int id;
    private int fileType = TYPE_TXT;
    private String title;
    private String encoding = "UTF-8";
    /**
     * Item types paired by index with summas, so the type at index i gets the sum read from
     * summaPositions[i].
     */
    private int[] balanceItemTypes;
    private Pattern pattern;
    private int registerType;

    /**
     * One-based column positions in the row's token array; idPos, commentPos and datePos are
     * one-based too, with 0 meaning not used.
     */
    private int[] summaPositions;
    private int idPos;
    private String summaReplace;
    private int commentPos;
    private int datePos;
    private DateFormat dateFormat;

    /**
     * Per-row results, reset and filled by processString and read by processParseResult.
     */
    private int contractId;
    private String balanceItemComment;
    private String uniqueId;
    private BigDecimal[] summas;
    private Date date;
    private String patternTitle;

    private SearchContracts contractFinders;
    /**
     * Установки сервера.
     */
    private Setup setup;

    /**
     * When true, DBF header byte 29, which the dBase format uses as the code page mark, is zeroed
     * before reading.
     */
    private boolean zeroEncoding = true;

    public RegisterLoadPattern(Setup setup, int id, String title, int fileType, String[] balanceItemTypes, int registerType)
    {
        this.setup = setup;

        this.id = id;
        this.title = title;
        this.fileType = fileType;
        // Type ids arrive as text from setup and are converted with Utils.parseInt.
        int[] types = new int[balanceItemTypes.length];
        for( int i = 0; i < balanceItemTypes.length; i++ )
        {
            types[i] = Utils.parseInt( balanceItemTypes[i] );
        }
        this.balanceItemTypes = types;
        this.registerType = registerType;
    }

    public Register loadRegister(Connection con, RegisterLoadData data) throws BGException
    {
        RegisterManager regman = new RegisterManager( con );
        RegisterItemManager itemman = new RegisterItemManager( con );

        Register register = new Register();
        
        register.setRegisterType( registerType );
        register.setTitle( data.title );
        register.setLoadTime( new GregorianCalendar() );
        register.setDate( data.date );
        register.setPatternTitle( patternTitle );

        // The register is saved first so that register.getId() exists for the items; it is saved
        // again at the end with counts, sum and log.
        regman.updateRegister( register );

        long startTime = System.currentTimeMillis();

        if( fileType == RegisterLoadPattern.TYPE_TXT )
        {
            String file = "";
            try
            {
                // If decoding fails the error is logged and file stays empty, so the tokenizer
                // yields no lines and nothing is loaded.
                file = new String( data.file, encoding );
            }
            catch( Exception e )
            {
                data.loadLog.append( "Ошибка раскодировки файла: " + e.getMessage() + "\n" );
            }

            if( pattern != null )
            {
                // StringTokenizer returns no empty tokens, so blank lines are neither counted nor
                // logged, and a trailing "\r" of CRLF files stays in the line.
                StringTokenizer st = new StringTokenizer( file, "\n" );
                while( st.hasMoreTokens() )
                {
                    data.lineCount++;
                    String line = st.nextToken();
                    if( line.startsWith( "#" ) )
                    {
                        data.loadLog.append( "(" ).append( data.lineCount ).append( ") " ).append( line ).append(
                                " => пропуск\n" );
                        data.commentCount++;
                        continue;
                    }

                    Matcher m = pattern.matcher( line );
                    // find() accepts a match anywhere in the line; tokens are capture groups 1..n,
                    // so position 1 is the first group, and an optional group that did not match
                    // gives a null token.
                    if( m.find() ) // проверяем только действие паттерна над строкой
                    {
                        String[] tokens = new String[m.groupCount()];
                        int size = tokens.length;
                        for( int i = 0; i < size; i++ )
                        {
                            tokens[i] = m.group( i + 1 );
                        }
                        String parseResult = processString( con, itemman, register, tokens, data.date );
                        processParseResult( data, itemman, register, line, parseResult );
                    }
                    else
                    {
                        data.loadLog.append( "(" ).append( data.lineCount ).append( ") " ).append( line ).append(
                                " => строка не совпала с шаблоном\n" );
                    }
                }
            }
            else
            {
                data.loadLog.append( "пропуск - не задан шаблон для разбора\n" );
            }
        }

        // DBF
        else if( fileType == TYPE_DBF )
        {
            // The millisecond timestamp keeps the temp file name distinct per load.
            String name = "payment_load_tmp_" + System.currentTimeMillis();
            File tmpFile = new File( setup.getTempDirPath() + File.separator + name + ".DBF" );
            DBFReader read = null;
            try
            {
                // обнуляем байт кодировки в заголовке файла
                if( zeroEncoding )
                    data.file[29] = 0;

                FileOutputStream fos = new FileOutputStream( tmpFile );
                fos.write( data.file );
                fos.close();


                List<String[]> lines = new ArrayList<String[]>();

                read = new DBFReader( new FileInputStream( setup.getTempDirPath() + File.separator + name + ".DBF" ) );
                int columnCount = read.getFieldCount();
                read.setCharactersetName( encoding );

                Object[] rowObjects;
                while( (rowObjects = read.nextRecord()) != null )
                {
                    String[] tokens = new String[columnCount];
                    // Tokens are sized by the header field count but filled by the record's
                    // length.
                    for( int i = 0; i < rowObjects.length; i++ )
                    {
                        if( rowObjects[i] instanceof Double )
                        {
                            // Doubles get at most two decimals with a dot and no grouping: 10.0
                            // gives "10", 0.125 gives "0.12" under DecimalFormat's default
                            // half-even rounding.
                            tokens[i] = new DecimalFormat( "#.##", DecimalFormatSymbols.getInstance( Locale.ROOT ) ).format( rowObjects[i] );
                        }
                        else if( rowObjects[i] instanceof Date )
                        {
                            if (dateFormat != null)
                            {
                                tokens[i] = dateFormat.format( rowObjects[i] );
                            }
                            else
                            {
                                // Thrown while still reading records, so the catch below ends the
                                // whole DBF load and no row is processed.
                                throw new BGMessageException("Не указан формат даты");
                            }
                        }
                        else
                        {
                            // An empty field, read as null, becomes an empty string.
                            tokens[i] = rowObjects[i] == null ? "" : rowObjects[i].toString();
                        }
                    }
                    // All records are read before any row is processed.
                    lines.add(tokens);
                }

                StringBuilder line = new StringBuilder(200);
                for (String[] tokens : lines)
                {
                    // The joined row text is built only for the error log; a good row passes null
                    // as its line.
                    line.setLength(0);
                    data.lineCount++;
                    String parseResult = processString( con, itemman, register, tokens, data.date );
                    if( parseResult != null )
                    {
                        for( String token : tokens )
                        {
                            if( line.length() != 0 )
                                line.append( "\t|\t" );
                            line.append( token );
                        }
                    }
                    processParseResult( data, itemman, register, line.length() > 0 ? line.toString() : null, parseResult );
                }
            }
            catch( Exception e )
            {
                // A failure in any row stops the remaining rows, while items already saved stay in
                // the register.
                data.loadLog.append( "Ошибка разбора DBF: " + e.getMessage() + "\n" );
                e.printStackTrace();
            }
            finally
            {
                if( read != null )
                    read.close();
                // Runs whether or not reading succeeded.
                tmpFile.delete(); // удалим всегда (даже если не вышло)
            }
        }

        data.loadLog.append( "Обработано строк => " ).append( data.lineCount ).append( "; из них комментариев => " ).append(
                data.commentCount ).
                append( ", ошибочных => " ).append( data.errorCount ).append( ", загружено => " ).append( data.okCount ).append( "\n" );
        // Each good row creates one item per type, so 10 good rows with 2 types report 20.
        data.loadLog.append( "Итого загружено " + (registerType == Register.CHARGE_REGISTER ? "расходов" : "платежей") + " => " ).append( data.okCount
                                                                                                                                            * balanceItemTypes.length )
                .append( "\n" );
        data.loadLog.append( "Время обработки: " ).append(
                TimeUtils.formatDeltaTime( (System.currentTimeMillis() - startTime) / 1000 ) );

        // Final update carrying the counts, total sum and log built above.
        register.setStringsCount( data.okCount );
        register.setErrorCount( data.errorCount );
        register.setSumm( data.summa );
        register.setLoadLog( data.loadLog.toString() );
        regman.updateRegister( register);

        return register;
    }

    // суммируем для итога
    // составляем для каждого типа Payment's
    private void processParseResult(RegisterLoadData data, RegisterItemManager rim, Register register, String line,
            String parseResult) throws BGException
    {
        // On error the row is logged with its count and message and counted; otherwise the fields
        // set by the last processString call build one item per type, and each item's sum is added
        // to data.summa.
        if( parseResult != null )
        {
            data.loadLog.append( "(" ).append( data.lineCount ).append( ") " ).append( line ).append( "  => " ).append(
                    parseResult ).
                    append( "\n" );
            data.errorCount++;
        }
        else
        {
            for( int i = 0; i < balanceItemTypes.length; i++ )
            {
                RegisterItem item = new RegisterItem();

                item.setContractId( contractId );
                item.setBalanceItemTypeId( balanceItemTypes[i] );
                item.setSumma( summas[i] );
                item.setRegisterId( register.getId() );
                item.setBalanceItemComment( balanceItemComment );
                item.setDate( date );
                item.setUniqueId( uniqueId );
                rim.updateRegisterItem( register, item );

                data.summa = data.summa.add( item.getSumma() );
            }
            data.okCount++;
        }
    }

    /**
     * Обрабатываем строчку файла, полученную из паттерна. Возвращаем null или текстовое
     * сообщение об ошибке.
     */
    public String processString(final Connection con, final RegisterItemManager itemManager, final Register register, final String[] line, Date registerDate)
    {
        // Every row field is reset first so values from the previous row never carry over; the
        // date defaults to the register date.
        contractId = 0;
        summas = new BigDecimal[summaPositions.length];
        balanceItemComment = "";
        date = registerDate;
        uniqueId = "";

        int i = 0;

        try
        {
            // i advances only after a sum parses, and any failure returns at once.
            while( i < summaPositions.length )
            {
                // A position must lie within 1..line.length; position 3 on a row with 2 tokens is
                // an error.
                if( summaPositions[i] <= 0 || summaPositions[i] > line.length )
                {
                    return "невозможно извлечь сумму с позиции " + summaPositions[i];
                }

                // A null token here ends in the outer catch as a general parse error.
                String value = line[summaPositions[i] - 1].trim();
                if (summaReplace!= null)
                {
                    for(String replace : pReplaceDelim.split(summaReplace))
                    {
                        // Rules without "=>" are ignored, and the left side is a regular
                        // expression.
                        if(pArrow.matcher( replace ).find())
                        {
                            String[] replacePair = pArrow.split(replace);
                            String from = replacePair[0];
                            String to = replacePair.length == 1 ? "" : replacePair[1];
                            value = value.replaceAll( from , to ) ;
                        }
                    }
                }
                try
                {
                    // BigDecimal needs plain digits with a dot, so "1 234,50" fails unless the
                    // replace rules fix it first.
                    summas[i] = new BigDecimal( value );
                    i++;
                }
                catch( Exception e )
                {
                    return "неверный формат суммы " + value;
                }
            }

            // A date position beyond the row keeps the register date; a valid position without a
            // format is an error.
            if (datePos > 0 && datePos <= line.length)
            {
                if (dateFormat != null)
                {
                    // Unlike the sum, the date text is not trimmed before parsing.
                    String value = line[datePos - 1];
                    try
                    {
                        date = dateFormat.parse( value );
                    }
                    catch( Exception e )
                    {
                        return "ошибка разбора даты " + value;
                    }
                }
                else
                {
                    return "не указан формат для даты";
                }
            }

            StringBuilder report = new StringBuilder();
            
            // The search receives the whole token array and the row date and writes its
            // explanation into report, which is appended to the error text.
            List<Contract> findResult = contractFinders.findContract(
                    con, TimeUtils.convertDateToCalendar( date ), line, report);

            if(findResult.size() > 1)
            {
                return "найдено несколько договоров по заданным условиям \n\t" + report.toString();
            }
            if(findResult.size() == 0)
            {
                return "договор не найден \n\t"+ report.toString();
            }
            if(findResult.size() == 1)
            {
                contractId = findResult.get( 0 ).getId();
            }

            // An out-of-range comment position quietly keeps the empty comment.
            if (commentPos > 0 && commentPos <= line.length)
            {
                balanceItemComment = line[commentPos - 1];
            }

            // Unlike the comment, an out-of-range id position rejects the row;
            // checkItemsWithUniqueId returns non-blank text to reject a row by its unique id.
            if( idPos > 0 )
            {
                if( idPos <= line.length )
                {
                    uniqueId = line[idPos - 1];
                    String error = itemManager.checkItemsWithUniqueId( register, uniqueId );
                    if (Utils.notBlankString( error ))
                        return error;
                }
                else
                {
                    return "ошибка извлечения уникального идентификатора с позиции " + idPos;
                }
            }
        }
        catch( Exception ex )
        {
            // Any unexpected exception becomes this row's error, and the load goes on with the
            // next row.
            ex.printStackTrace();
            return "ошибка разбора строки " + ex.getMessage();
        }

        // Null means the row parsed and the fields hold its values.
        return null;
    }

    /**
     * Возвращает идентификатор шаблона
     */
    public int getId()
    {
        return id;
    }

    /**
     *
     * @deprecated use getId
     */
    @Deprecated
    public int getID()
    {
        // Same value as getId.
        return id;
    }

    public void setEncoding(String encoding)
    {
        this.encoding = encoding;
    }

    public void setSummaPos(int[] summaPos)
    {
        this.summaPositions = summaPos;
    }

    public void setSummaPos(String[] summaPos)
    {
        // Positions arrive as text from setup and are converted with Utils.parseInt.
        int[] positions = new int[summaPos.length];
        for( int i = 0; i < summaPos.length; i++ )
        {
            positions[i] = Utils.parseInt( summaPos[i] );
        }
        this.summaPositions = positions;
    }

    public void setIdPos(int idPos)
    {
        this.idPos = idPos;
    }

    public void setContractId(int contractID)
    {
        // processString resets this to 0 at the start of every row, so a value set here does not
        // survive into a load.
        this.contractId = contractID;
    }

    /**
     *
     * @deprecated use setContractId
     */
    @Deprecated
    public void setContractID(int contractID)
    {
        this.contractId = contractID;
    }


    public void setCommentPos( int commentPos )
    {
        this.commentPos = commentPos;
    }

    public void setSearchContracts(SearchContracts contractFinders)
    {
        this.contractFinders = contractFinders;
    }

    public String getPaymentComment()
    {
        // Returns the comment of the most recently processed row.
        return balanceItemComment;
    }

    public void setSummaReplace( String summaReplace )
    {
        this.summaReplace = summaReplace;
    }

    public void setType( int type )
    {
        // Sets fileType, TYPE_TXT or TYPE_DBF.
        this.fileType = type;
    }

    public void setPattern( Pattern pattern )
    {
        this.pattern = pattern;
    }

    public void setBalanceItemTypes( int[] balanceItemTypes )
    {
        this.balanceItemTypes = balanceItemTypes;
    }

    public String getTitle()
    {
        return title;
    }

    public void setDatePos( int datePos )
    {
        this.datePos = datePos;
    }

    public void setDateFormat( DateFormat dateFormat )
    {
        this.dateFormat = dateFormat;
    }

    public void setZeroEncoding( boolean zeroEncoding )
    {
        this.zeroEncoding = zeroEncoding;
    }

    public String getPatternTitle()
    {
        return patternTitle;
    }

    public void setPatternTitle( String patternTitle )
    {
        this.patternTitle = patternTitle;
    }

    public int getRegisterType()
    {
        return registerType;
    }

    public void setRegisterType(int registerType)
    {
        this.registerType = registerType;
    }
}
