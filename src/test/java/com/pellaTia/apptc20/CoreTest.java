/*
 * Robolectric tests of the XML item parser WauXMLDomParser and of the file finders. The parser
 * tests build small item documents in memory and check three things: date-window filtering,
 * sorting with a key filter, and id filters that persist until the filtered list is reset. The
 * finder test asks FileFinder and OnlineFinder for a section's file with the backend up and then
 * down. It checks that the saved local copy is returned, or null once that copy is gone.
 */
package com.pellaTia.apptc20;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.pellaTia.androidAppUtils.FileFinder;
import com.pellaTia.androidAppUtils.OnlineFinder;
import com.pellaTia.apptc20.utils.XmlUrlCreator;
import com.pellaTia.apptc20.xml.WauXMLDomParser;
import com.pellaTia.stubs.StandInBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class CoreTest {

	private final Context context = RuntimeEnvironment.getApplication();

	private static WauXMLDomParser parser(String items) throws Exception {
		// Wraps the item fragments in an items root, so each test writes only its items.
		return new WauXMLDomParser(new ByteArrayInputStream(("<items>" + items + "</items>").getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * Builds an ad item with its target item id and a validity window in the day/month/year time
	 * format used throughout these tests.
	 */
	private static String ad(String id, String item, String da, String a) {
		return "<item id=\"" + id + "\"><_ID_ITEM>" + item + "</_ID_ITEM><_D_INIZIO>" + da + "</_D_INIZIO><_D_FINE>" + a + "</_D_FINE></item>";
	}

	@Test
	public void filterTwoDatesKeepsItemsValidNowOfThatId() throws Exception {
		String xml = ad("1", "-1", "01/01/2020 00:00:00", "31/12/2099 23:59:59")
				+ ad("2", "-1", "01/01/2020 00:00:00", "31/12/2020 23:59:59")
				+ ad("3", "-1", "01/01/2098 00:00:00", "31/12/2099 23:59:59")
				+ ad("4", "7", "01/01/2020 00:00:00", "31/12/2099 23:59:59");
		WauXMLDomParser tutte = parser(xml);
		// With a null id only the date window is checked: item 2 has already ended and item 3 has
		// not started, which leaves items 1 and 4.
		tutte.filterTwoDates("_D_INIZIO", "_D_FINE", "_ID_ITEM", null);
		assertEquals(2, tutte.getItemsLength());
		assertEquals("1", tutte.getItemIdByIndex(0));
		assertEquals("4", tutte.getItemIdByIndex(1));

		WauXMLDomParser menu = parser(xml);
		// With "-1", item 4, which targets item 7, is dropped as well, which leaves only item 1.
		menu.filterTwoDates("_D_INIZIO", "_D_FINE", "_ID_ITEM", "-1");
		assertEquals(1, menu.getItemsLength());
		assertEquals("1", menu.getItemIdByIndex(0));
	}

	@Test
	public void nodeListConstructorSortsAndFilters() throws Exception {
		WauXMLDomParser sessioni = parser(
				"<item id=\"a\"><_D_GIORNO>1</_D_GIORNO><_ORA>10:00</_ORA><_SALA>B</_SALA></item>\n"
				+ "<item id=\"b\"><_D_GIORNO>2</_D_GIORNO><_ORA>09:00</_ORA><_SALA>A</_SALA></item>\n"
				+ "<item id=\"c\"><_D_GIORNO>1</_D_GIORNO><_ORA>09:00</_ORA><_SALA>B</_SALA></item>\n"
				+ "<item id=\"d\"><_D_GIORNO>1</_D_GIORNO><_ORA>10:00</_ORA><_SALA>A</_SALA></item>");
		// The root's child nodes include the newline text nodes between items, and the result
		// still counts only the item elements.
		WauXMLDomParser giorno = new WauXMLDomParser(sessioni.getItems().item(0).getParentNode().getChildNodes(),
				new String[] { "_ORA", "_SALA" }, "_D_GIORNO", "1");
		assertEquals(3, giorno.getItemsLength());
		assertEquals(Arrays.asList("c", "d", "a"), giorno.getFilteredItems());
		assertEquals(0, giorno.getItemIndexById("c"));

		// With all-null arguments every item is kept in document order.
		WauXMLDomParser senzaFiltro = new WauXMLDomParser(sessioni.getItems(), null, null, null);
		assertEquals(Arrays.asList("a", "b", "c", "d"), senzaFiltro.getFilteredItems());
	}

	@Test
	public void setFilterKeepsMatchingIdsUntilFilteredItemsAreReset() throws Exception {
		WauXMLDomParser relazioni = parser("<item id=\"r1\"><_ID_RELAZIONE>10</_ID_RELAZIONE></item>"
				+ "<item id=\"r2\"><_ID_RELAZIONE>20</_ID_RELAZIONE></item><item id=\"r3\"><_ID_RELAZIONE>30</_ID_RELAZIONE></item>");
		// The order of the listed values does not matter: the result keeps document order, r1 then
		// r3.
		relazioni.setFilter("_ID_RELAZIONE", Arrays.asList("30", "10"));
		relazioni.filter();
		assertEquals(2, relazioni.getItemsLength());
		assertEquals("r1", relazioni.getItemIdByFilteredIndex(0));
		assertEquals("r3", relazioni.getItemIdByFilteredIndex(1));

		relazioni.setFilter("_ID_RELAZIONE", Arrays.asList("99"));
		relazioni.filter();
		assertEquals(0, relazioni.getItemsLength());

		// A null resets the filtered list, so all three items count again and index 1 is r2.
		relazioni.setFilteredItems(null);
		assertEquals(3, relazioni.getItemsLength());
		assertEquals("r2", relazioni.getItemIdByFilteredIndex(1));
	}

	@Test
	public void fileFinderDownloadsThenFallsBackToTheLocalCopyWhenTheBackendIsDown() throws Exception {
		TestSupport.startBackend();
		File locale = new XmlUrlCreator(context).getFileForSezione("MULTIMenu");
		// Deleting the local copy first proves that the file found next comes from a download.
		locale.delete();
		File scaricato = cerca(false, "MULTIMenu");
		assertNotNull(scaricato);
		assertTrue(new String(Files.readAllBytes(scaricato.toPath()), StandardCharsets.UTF_8).contains("<item"));

		StandInBackend.stop();
		try {
			// With the backend down, both finders return the previously saved local copy.
			assertEquals(locale, cerca(true, "MULTIMenu"));
			assertEquals(locale, cerca(false, "MULTIMenu"));
			locale.delete();
			// With no local copy and no backend, both finders return null.
			assertNull(cerca(true, "MULTIMenu"));
			assertNull(cerca(false, "MULTIMenu"));
		} finally {
			// Restarted in finally, so a failed assertion does not leave the backend stopped for
			// later tests.
			StandInBackend.start();
		}
	}

	private File cerca(boolean online, String sezione) {
		// onPostExecute runs on the main looper, which idleUntil drives, so these holders carry
		// the result out of the anonymous subclasses.
		final AtomicReference<File> risultato = new AtomicReference<File>();
		final boolean[] finito = new boolean[1];
		FileFinder finder = online ? new OnlineFinder(context) {
			@Override
			protected void onPostExecute(File file) {
				risultato.set(file);
				finito[0] = true;
			}
		} : new FileFinder(context) {
			@Override
			protected void onPostExecute(File file) {
				risultato.set(file);
				finito[0] = true;
			}
		};
		finder.execute(sezione);
		TestSupport.idleUntil(() -> finito[0]);
		return risultato.get();
	}
}
