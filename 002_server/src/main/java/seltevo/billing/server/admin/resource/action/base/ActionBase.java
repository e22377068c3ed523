package seltevo.billing.server.admin.resource.action.base;

import seltevo.billing.server.admin.resource.bean.ResourceCategory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.common.Utils;

/**
 * Shared base for resource admin actions: renders category trees as XML and expands number lists
 * typed by the user.
 */
public abstract class ActionBase
	extends seltevo.billing.server.admin.action.base.ActionBase
{
	/**
	 * Depth-first: each category becomes an "item" element and its subcategories nest inside it,
	 * so the XML mirrors the tree. A null subcategory list ends that branch.
	 */
	protected void addSubcategories( ResourceCategory<?> category, Element parent )
	{
		Element categoryNode = createElement( parent, "item" );
		categoryNode.setAttribute("id", String.valueOf( category.getId() ) );
		categoryNode.setAttribute("title", category.getTitle() );
		categoryNode.setAttribute("comment", category.getComment() );
		
		List<?> subCategories = category.getSubCategories();
		if( subCategories != null )
		{
			for( int index = 0; index < subCategories.size(); index++ )
			{
				addSubcategories( (ResourceCategory<?>)subCategories.get( index ), categoryNode );
			}
		}
	}
	
	/**
	 * Разбивает строку с описанием диапазона номеров ресурсов на список каждого ресурса
	 * @param numbers список номеров или блоков номеров, например 2223334567, 2223335000-2223335099
	 * @return список каждого ресурса без описания диапазонов
	 * @throws BGException при некорректном значении диапазона
	 */
	protected List< String > parseNumberResources( String numbers ) throws BGException
	{
		List< String > result = new ArrayList< String > ();
		
		// Example: "100 , 200-202" gives tokens "100" and "200-202".
		String[] tokens = numbers.split( "\\s*\\,\\s*" ); // разбиваем строку по запятой с необязательными пробелами перед и после запятой
		
		for( String token : tokens )
		{
			String[] range = token.split( "\\s*\\-\\s*" ); // пробуем разбить на 2 числа, если не вышло, то 1
			
			if( range.length == 1 )
			{
				// A negative result covers both a non-numeric token and a negative value, since -1
				// is the fallback.
				if( Utils.parseLong( range[ 0 ], -1 ) < 0 )
				{
					throw new BGMessageException( "Некорректный номер " + range[ 0 ] );
				}
				
				// Kept as typed, so leading zeros survive, unlike range members, which are rebuilt
				// from longs.
				result.add( range[ 0 ] ); // не парсим его полностью, сохраняем как строку
			}
			else if( range.length == 2 )
			{
				// Equal length is required because range members are printed from longs padded with
				// zeros to that length; "0100-0199" yields "0100".."0199".
				if( range[ 0 ].length() != range[ 1 ].length() )
				{
					throw new BGMessageException( "Длина начального номера диапазона " + token + " не равна длине конечного номера" );
				}
				
				// A fallback of 0 makes an all-zero bound like "000" indistinguishable from a
				// parse failure, so it is rejected below.
				long numberFrom = Utils.parseLong( range[ 0 ], 0 );
				long numberTo = Utils.parseLong( range[ 1 ], 0 );
				
				if( numberFrom == 0 )
				{
					throw new BGMessageException( "Некорректное начало диапазона: " + range[ 0 ] );
				}
				
				if( numberTo == 0 )
				{
					throw new BGMessageException( "Некорректное окончание диапазона: " + range[ 1 ] );
				}
				
				if( numberFrom > numberTo )
				{
					throw new BGMessageException( "Начальный номер диапазона " + token + " превышает конечный" );
				}
				
				// ограничение размера диапазона
				if( numberTo - numberFrom > 10000 )
				{
					throw new BGMessageException( "Размер диапазона " + token + " более 10000 номеров, проверьте границы" );
				}
				
				// перебираем все номера диапазона
				for( long number = numberFrom; number <= numberTo; number++ )
				{
					result.add( String.format( "%0" + range[ 0 ].length() + "d", number ) );
				}
			}
			else
			{
				throw new BGMessageException( "Некорректный диапазон " + token );
			}
		}
		
		return result;
	}

	/**
	 * Writes data/table/data with every object marshalled as a fragment inside. Failures are thrown,
	 * though a partial document may already be on the response.
	 */
	public void marshallAsTable(final Class<?> clazz, final Iterable<? extends Object> iter) throws BGException {
		try {
			JAXBContext context = JAXBContext.newInstance(clazz);
			Marshaller m = context.createMarshaller();
			// Fragment mode stops each object from emitting its own XML declaration inside the
			// shared stream.
			m.setProperty( Marshaller.JAXB_FRAGMENT, Boolean.TRUE );
			XMLOutputFactory factory = XMLOutputFactory.newInstance();
	        XMLStreamWriter w = factory.createXMLStreamWriter(response.getOutputStream());
	        w.writeStartDocument("UTF-8","1.0");
	        w.writeStartElement("data");
	        w.writeStartElement("table");
	        w.writeStartElement("data");
			for(Object o : iter){
				m.marshal(o, w);
			}
	        // Three end calls close the three wrappers opened above, innermost first.
	        w.writeEndElement();
	        w.writeEndElement();
	        w.writeEndElement();
	        w.writeEndDocument();
	        w.flush();
		} catch (XMLStreamException e) {
			throw new BGException(e);
		} catch (IOException e) {
			throw new BGException(e);
		} catch (JAXBException e) {
			throw new BGException(e);
		}
	}
}
