/*
 * Shows the people linked to the current event's sessions and relations selected by two tags,
 * sorted by surname and then by name. A letter header appears wherever the surname initial
 * changes, and each row gets an asynchronously found photo and a summary of that person's
 * activities. Setting elencoPersone to null marks the data as stale: caricaDati then queries the
 * database through getPersone, sorts the result, builds the adapter and attaches it on the UI
 * thread. That reset happens when a section-change notification arrives while the fragment is
 * resumed, or after a pull-to-refresh update finishes.
 */
package com.pellaTia.apptc20.programmaNuovo;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pellaTia.androidAppUtils.FileFinder;
import com.pellaTia.apptc20.beans.BeanInterface;
import com.pellaTia.apptc20.beans.PersoneBean;
import com.pellaTia.apptc20.beans.RelazioniBean;
import com.pellaTia.apptc20.beans.RelazioniPersone;
import com.pellaTia.apptc20.beans.SessioniBean;
import com.pellaTia.apptc20.beans.SessioniPersoneBean;
import com.pellaTia.apptc20.beans.TCDBHelper;
import com.pellaTia.apptc20.beans.ViewSessioniPersoneBean;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.datafetch.CentraleNotificheDatiCambiati;
import com.pellaTia.apptc20.datafetch.SezioneCambiataListener;
import com.pellaTia.apptc20.drawerLeft.Sezione;
import com.pellaTia.apptc20.fragments.SectionFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ListaPersoneFragment extends SectionFragment implements
		SezioneCambiataListener {


	/**
	 * Null means the list must be reloaded. caricaDati queries only in that case, and callers
	 * reset it to null before calling caricaDati when fresh data is wanted.
	 */
	ArrayList<PersoneBean> elencoPersone;
	/**
	 * tag1 and tag2 come from the fragment arguments and select which sessions and relations
	 * supply people.
	 */
	String tag1;
	String tag2;
	private SharedPreferences prefs;
	private String idEvento;
	private int coloreSfondo;
	private int coloreTesti;

    private final String ID_SEPARATOR = "#";
    private final String NULL_TAG = "null";


    @Override
	public void onResume() {

		super.onResume();

		// Registered only while resumed and removed in onPause, so section-change notifications
		// never reach a paused fragment.
		CentraleNotificheDatiCambiati.getInstance(getActivity())
				.addListener(this);
	}

	@Override
	public void onPause() {

		super.onPause();

		CentraleNotificheDatiCambiati.getInstance(getActivity())
				.removeListener(this);

	}

	@Override
	public void onSezioneCambiata(Sezione.TipoSezione aIdSezione) {

		// Only a change to PROGRAMMA_CARTACEO forces a reload. Other section types are ignored.
		if (aIdSezione == Sezione.TipoSezione.PROGRAMMA_CARTACEO) {

			elencoPersone = null;
			caricaDati();
		}
	}

	@Override
	public void onCreate(Bundle aSavedInstanceState) {

		super.onCreate(aSavedInstanceState);
		setHasOptionsMenu(true);

		Bundle args = getArguments();
		// Requires arguments to have been set. Missing keys leave the tags null.
		tag1 = (String) args.get("tag1");
		tag2 = (String) args.get("tag2");

		prefs = getActivity().getSharedPreferences(
				"com.pellaTia.apptc20", Context.MODE_PRIVATE);
        idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");
        // The multi-event id "appMULTI" is mapped to "0", both for the colour keys below and for
        // every later query and photo path.
        if ("appMULTI".equals(idEvento))
            idEvento = "0";
		// Each colour is looked up under the event-specific key first, then under the appMULTI
		// key, and finally falls back to the platform light background colour. The text colour has
		// the same final fallback.
		coloreSfondo = prefs.getInt("com.pellaTia.apptc20.SFONDO"
				+ idEvento, prefs.getInt("com.pellaTia.apptc20" +
                ".SFONDOappMULTI", getResources().getColor(android.R.color.background_light)));
		coloreTesti = prefs.getInt("com.pellaTia.apptc20.PRINCIPALE"
				+ idEvento, prefs.getInt("com.pellaTia.apptc20" +
                ".PRINCIPALEappMULTI", getResources().getColor(android.R.color.background_light)));
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		super.onViewCreated(view, savedInstanceState);

		// Loading waits for the view because caricaDati ends by attaching an adapter to the list
		// view.
		caricaDati();
	}

	@Override
	public void onCreateOptionsMenu(Menu aMenu, MenuInflater aInflater) {

		aInflater.inflate(R.menu.programma_actionbar_menu, aMenu);
		MenuProgrammaFragment.creaRicerca(aMenu, getActivity(), coloreTesti,
				coloreSfondo, this, mCallback);

		super.onCreateOptionsMenu(aMenu, aInflater);
	}

	private void caricaDati() {

		// When the list is already loaded, the query and sort are skipped and only a new adapter
		// is built.
		if (elencoPersone == null) {

			elencoPersone = getPersone(
					TCDBHelper.getInstance(getActivity()), idEvento, tag1,
					tag2);

			// Surnames and names beginning with '&' are normalised by getStringForOrderHtml before
			// compareTo, so neither may be null. Example: "&Agrave;ndrea" becomes "Aùndrea", and
			// since 'ù' (U+00F9) is above every ASCII letter, it sorts after "Alberto". Names are
			// compared only when the surnames are equal.
			Collections.sort(elencoPersone, new Comparator<PersoneBean>() {

				@Override
				public int compare(PersoneBean aPersona1, PersoneBean aPersona2) {

                    String cognome1 = aPersona1.get_COGNOME();
					String lCognome1;
                    // Only strings starting with '&' are normalised. An entity later in the string
                    // is compared in its raw form.
                    if (cognome1.startsWith("&")) {

						lCognome1 = getStringForOrderHtml(cognome1);
					} else {
						lCognome1 = cognome1;
					}

                    String cognome2 = aPersona2.get_COGNOME();
					int result = lCognome1.compareTo(cognome2.startsWith("&") ? getStringForOrderHtml(cognome2) : cognome2);

					if (result == 0) {
						String nome1 = aPersona1.get_NOME();
						String lNome1;
                        if (nome1.startsWith("&")) {

							lNome1 = getStringForOrderHtml(nome1);
						} else {
							lNome1 = nome1;
						}

                        String nome2 = aPersona2.get_NOME();
						result = lNome1.compareTo(nome2.startsWith("&") ? getStringForOrderHtml(nome2) : nome2);

					}
					return result;
				}
			});
		}

        final Context cont = getActivity();
        final BaseAdapter adapter = new BaseAdapter() {

			public int position;

            @Override
            public int getCount() {

                return elencoPersone.size();
            }

            @Override
            public Object getItem(int aPosition) {

                // Returns no item. Row data is always read straight from elencoPersone, here and
                // in onListItemClick.
                return null;
            }

            @Override
            public long getItemId(int aPosition) {

                // The person id must be numeric; any other value makes parseInt throw
                // NumberFormatException. performItemClick below uses this id.
                return Integer.parseInt(elencoPersone.get(aPosition).get_ID_PERSONA());
            }

            @Override
            public View getView(final int aPosition, View aConvertView, ViewGroup aParent) {

                position = aPosition;
                View rowView;

                LayoutInflater ll = (LayoutInflater) cont
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                // A recycled row keeps the previous person's views, so the header, name, tag and
                // activity text are all set again below.
                if (aConvertView == null) {

                    rowView = ll.inflate(R.layout.relatore_nuovo_list_item, aParent, false);

                } else {

                    rowView = aConvertView;

                }

                PersoneBean lPersona = elencoPersone.get(aPosition);

                /// HEADER VIEW
                View headerView = rowView.findViewById(R.id.relatore_header);
                // L'elenco è ordinato per cognome: l'intestazione compare al cambio di iniziale
                if (aPosition != 0) {
                    // The header initial is compared with the previous row's, so the header marks
                    // every change of initial in the sorted order.
                    PersoneBean lPersonaPrec = elencoPersone.get(aPosition - 1);

                    // The header initial skips a leading '&', so "&Eacute;rba" gives "E". A
                    // surname must be at least two characters if it starts with '&', and non-empty
                    // otherwise.
                    String s1 = lPersona.get_COGNOME().startsWith("&") ? lPersona
                            .get_COGNOME().substring(1, 2) : lPersona.get_COGNOME()
                            .substring(0, 1);
                    String s2 = lPersonaPrec.get_COGNOME().startsWith("&") ? lPersonaPrec
                            .get_COGNOME().substring(1, 2) : lPersonaPrec
                            .get_COGNOME().substring(0, 1);
                    if (lPersonaPrec.get_COGNOME() != null
                            && lPersona.get_COGNOME() != null && !s1.equals(s2)) {

                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                            // The header shows the decoded first character, so "&Eacute;rba" is
                            // compared as "E" but displayed as "É".
                            String s = Html.fromHtml(lPersona.get_COGNOME())
                                    .toString().substring(0, 1);
                            ((TextView) headerView).setText(s);
                        }

                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                    }
                } else {
                    // The first row always shows a header.
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                        if (lPersona.get_COGNOME() != null) {
                            String firstChar = Html.fromHtml(lPersona.get_COGNOME()).toString().substring(0, 1);
                            ((TextView) headerView).setText(firstChar);
                        }
                    }
                }
                /// FINE HEADER


                TextView nomePersona = (TextView) rowView.findViewById(R.id.relatore_nome);
                // The description is decoded from HTML so entities display as characters.
                String nomeCompleto = Html.fromHtml(lPersona.getDescrizione()).toString();
                nomePersona.setText(nomeCompleto);

                String url = lPersona.get_URL_FOTO();
                // Builds the local photo path as files dir / event id / "PROGRAMMA" + "img_" +
                // person id. There is no separator before the file name, so event "0" and person
                // "12" give ".../0/PROGRAMMAimg_12".
                String localFilename = "img_" + lPersona.get_ID_PERSONA();
                String localFullname = getActivity().getFilesDir()
                        .getAbsolutePath() + File.separator + idEvento
                        + File.separator + "PROGRAMMA"
                        + localFilename;
                final ImageView img = (ImageView) rowView
                        .findViewById(R.id.relatore_img);
                // The tag records the position this row was bound to. The callback below compares
                // it to decide whether the found file still belongs to this row.
                img.setTag(aPosition);
                // FileFinder receives the local path and the remote URL, then calls onPostExecute
                // with a File, or null when none is available.
                new FileFinder(cont) {

                    @Override
                    protected void onPostExecute(File aImageFile) {
                        super.onPostExecute(aImageFile);

                        // la riga potrebbe essere stata riciclata per un'altra persona
                        if (aImageFile != null && aPosition == ((Integer) img.getTag())) {

                            Bitmap immagineRelatore = BitmapFactory.decodeFile(aImageFile
                                    .getAbsolutePath());
                            img.setVisibility(View.VISIBLE);
                            img.setImageBitmap(immagineRelatore);
                        }
                    }
                }.execute(localFullname, url);

                // The activity summary is rewritten on every bind because the row may be recycled.
                scriviListaAttivitaPersona(getActivity(), idEvento, rowView, lPersona);

                return rowView;
            }
        };

        // caricaDati is also reached from the refresh callback, so the adapter is always attached
        // through the UI thread.
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {

                setListAdapter(adapter);

                if (adapter.getCount() > 0) {
                    // On any device whose deviceName resource is not "PHONE", the first row is
                    // clicked in code. This runs onListItemClick for position 0 and opens that
                    // person's detail fragment.
                    if (!"PHONE".equals(getResources().getString(R.string.deviceName))) {
                        ListView list = getListView();
                        list.performItemClick(list, 0, list.getItemIdAtPosition(0));
                    }
                }

            }
        });

	}

	/**
	 * Replaces every HTML entity with its first letter followed by "ù", so "&Agrave;ndrea" becomes
	 * "Aùndrea".
	 */
	public String getStringForOrderHtml(String aTesto) {

		// sostituisce ogni entità HTML con la sua prima lettera seguita da "ù" per l'ordinamento
		String result = aTesto;
		// The pattern matches each '&' up to the next ';' with no other '&' in between. A '&' with
		// no later ';' is left unchanged. replace swaps every copy of an entity at once, so a
		// repeated entity needs only its first match.
		Pattern p = Pattern.compile("&[^&]*;");
		Matcher m = p.matcher(aTesto);
		while (m.find()) {
			String tmp = m.group();
			result = result.replace(tmp, tmp.substring(1, 2) + "ù");
		}

		return result;
	}

	public static void scriviListaAttivitaPersona(Context aContext,
			String aIdEvento, View aRowView, PersoneBean aPersona) {

		TextView cosaFa = (TextView) aRowView.findViewById(R.id.relatore_cosa_fa);
		// Cleared first because the row may be recycled. Each activity type and the relation count
		// then append one line.
		cosaFa.setText("");

		HashMap<String, Integer> mappa = getMappaTipiPersone(aContext,
				aIdEvento, aPersona);

		// HashMap iteration order decides the order of these lines, so that order is not fixed.
		for (String lTipoAttivita : mappa.keySet()) {

			Integer lNumSessioni = mappa.get(lTipoAttivita);
			if (lNumSessioni > 0) {
				String testoAttuale = cosaFa.getText().toString();
				// Lines after the first start with "<br>", which fromHtml turns into a newline.
				// For example, type "Chair" with 2 sessions gives "Chair - 2 " followed by the
				// plural session string.
				String nuovoTesto = (testoAttuale.equals("") ? "" : "<br>") + lTipoAttivita + " - "
						+ Integer.toString(lNumSessioni)
						+ (lNumSessioni == 1 ? " " + aContext.getResources().getString(R.string.sessionesing) : " " + aContext.getResources().getString(R.string.nsessione));
				// Only the new line passes through Html.fromHtml, so the view holds plain text and
				// the lines already in it keep their breaks.
				cosaFa.setText(testoAttuale + Html.fromHtml(nuovoTesto).toString());

			}
		}

		// RELAZIONI
		RelazioniPersone relazioni = new RelazioniPersone();
		relazioni.set_ID_EVENTO(aIdEvento);
		relazioni.set_ID_PERSONA(aPersona.get_ID_PERSONA());
		int lNumRelazioni = TCDBHelper.getInstance(aContext).getDatas(relazioni)
				.size();
		if (lNumRelazioni > 0) {

			String testoAttuale = cosaFa.getText().toString();
			// The relation line gets a leading space and uses the singular string only when the
			// count is exactly 1.
			String nuovoTesto = (testoAttuale.equals("") ? " " : ("<br> "))
					+ aContext.getResources().getString(R.string.relatorein) + " " + Integer.toString(lNumRelazioni) + " "
					+ (lNumRelazioni == 1 ? aContext.getResources().getString(R.string.relazionesing) :
					aContext.getResources().getString(R.string.nrelazione)) + "\n";
			cosaFa.setText(testoAttuale + Html.fromHtml(nuovoTesto).toString());

		}

	}

	/**
	 * Counts the view rows for this person in this event, grouped by type description. For
	 * example, rows typed A, A, B give {A=2, B=1}, and a null result gives an empty map.
	 */
	public static HashMap<String, Integer> getMappaTipiPersone(
			Context aContext, String aIdEvento, PersoneBean aPersona) {

		ViewSessioniPersoneBean lView = new ViewSessioniPersoneBean();
		lView.set_ID_EVENTO(aIdEvento);
		lView.set_ID_PERSONA(aPersona.get_ID_PERSONA());

		ArrayList<BeanInterface> lTipiPersona = TCDBHelper.getInstance(
				aContext).getDatas(lView);
		HashMap<String, Integer> mappaTipiPersona = new HashMap<>();

		if (lTipiPersona != null) {
			for (BeanInterface lBean : lTipiPersona) {
				ViewSessioniPersoneBean lPersonaView = (ViewSessioniPersoneBean) lBean;

				if (mappaTipiPersona.get(lPersonaView
						.get_V_DESCRIZIONE_TIPO()) == null) {

					mappaTipiPersona.put(
							lPersonaView.get_V_DESCRIZIONE_TIPO(), 1);
				} else {
					int i = mappaTipiPersona.get(lPersonaView
							.get_V_DESCRIZIONE_TIPO());

					mappaTipiPersona.put(lPersonaView.get_V_DESCRIZIONE_TIPO(),
							++i);
				}
			}
		}

		return mappaTipiPersona;
	}

	/**
	 * Collects people first from the sessions and then from the relations matching the two tags.
	 * Each person appears once, in order of first occurrence, and any id with no person row for
	 * the event is left out.
	 */
	public static ArrayList<PersoneBean> getPersone(
			TCDBHelper aDatabaseHelper, String aIdEvento, String aTag1,
			String aTag2) {

		/** Lista con gli id delle persone che ho già memorizzato */
		ArrayList<String> idElementiPresenti = new ArrayList<>();

		ArrayList<PersoneBean> listaTotalePersone = new ArrayList<>();

		// ora devo cercare le sessioni giuste
		SessioniBean lSessioneBase = new SessioniBean();
		lSessioneBase.set_ID_EVENTO(aIdEvento);
		lSessioneBase.setTag1(aTag1);
		lSessioneBase.setTag2(aTag2);

		// sceglie le sessioni in base al tag
		String query = lSessioneBase.createSelectByTag();
		ArrayList<BeanInterface> lSessioni = aDatabaseHelper
				.getDatasFromQuery(lSessioneBase, query);
		// The selected session ids are joined with ", ", for example "3, 7, 9", and passed as a
		// single ID_SESSIONE value to the next query.
		String lIdSessioni = "";
		for (BeanInterface lSessioneBean : lSessioni) {
			lIdSessioni += (lIdSessioni.length() == 0 ? "" : ", ")
					+ ((SessioniBean) lSessioneBean).get_ID_SESSIONE();

		}

		SessioniPersoneBean sessioniPersoneBase = new SessioniPersoneBean();
		sessioniPersoneBase.set_ID_EVENTO(aIdEvento);
		sessioniPersoneBase.set_ID_SESSIONE(lIdSessioni);
		ArrayList<BeanInterface> sessioniPersone = aDatabaseHelper
				.getDatas(sessioniPersoneBase);
		for (BeanInterface bean : sessioniPersone) {

			String idPersona = ((SessioniPersoneBean) bean).get_ID_PERSONA();
            // De-duplicates people across sessions. An id is recorded only once its person row is
            // found, so an unresolved id is looked up again on every later occurrence.
            if (!idElementiPresenti.contains(idPersona)) {

				PersoneBean persona = new PersoneBean();
				persona.set_ID_EVENTO(aIdEvento);
				persona.set_ID_PERSONA(idPersona);

				ArrayList<BeanInterface> lPersoneDalDb = aDatabaseHelper
						.getDatas(persona);
				if (lPersoneDalDb != null && lPersoneDalDb.size() > 0) {

					listaTotalePersone.add((PersoneBean) lPersoneDalDb.get(0));
					idElementiPresenti.add(idPersona);
				}
			}
		}

		// dalle relazioni
		RelazioniBean relazioneBase = new RelazioniBean();
		relazioneBase.set_ID_EVENTO(aIdEvento);
		relazioneBase.setTag1(aTag1);
		relazioneBase.setTag2(aTag2);

		// sceglie le relazioni in base al tag
		query = relazioneBase.createSelectByTag();
		ArrayList<BeanInterface> relazioni = aDatabaseHelper
				.getDatasFromQuery(relazioneBase, query);
		// Relation ids are joined the same way, for example "4, 8", to select the people linked to
		// those relations.
		String idRelazioni = "";
		for (BeanInterface bean : relazioni) {

			idRelazioni += (idRelazioni.length() > 0 ? ", " : "")
					+ ((RelazioniBean) bean).get_ID_RELAZIONE();

		}

		RelazioniPersone relazioniPersoneBase = new RelazioniPersone();
		relazioniPersoneBase.set_ID_EVENTO(aIdEvento);
		relazioniPersoneBase.set_ID_RELAZIONE(idRelazioni);
		ArrayList<BeanInterface> relazioniPersone = aDatabaseHelper
				.getDatas(relazioniPersoneBase);
		for (BeanInterface bean : relazioniPersone) {

			String idPersona = ((RelazioniPersone) bean).get_ID_PERSONA();
            // People already added from sessions are skipped, so someone who both speaks in a
            // session and presents a relation is listed once.
            if (!idElementiPresenti.contains(idPersona)) {

				PersoneBean persona = new PersoneBean();
				persona.set_ID_EVENTO(aIdEvento);
				persona.set_ID_PERSONA(idPersona);

				ArrayList<BeanInterface> lPersoneDalDb = aDatabaseHelper
						.getDatas(persona);
				if (lPersoneDalDb != null && lPersoneDalDb.size() > 0) {

					listaTotalePersone.add((PersoneBean) lPersoneDalDb.get(0));
					idElementiPresenti.add(idPersona);
				}
			}
		}

		return listaTotalePersone;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {

		super.onListItemClick(l, v, position, id);
		// The position indexes elencoPersone directly, which matches because the adapter reads
		// rows from that same list in the same order.
		String idPersona = elencoPersone.get(position).get_ID_PERSONA();
		DettaglioPersonaFragment frammento = new DettaglioPersonaFragment();

		// This fragment's own argument bundle is reused and modified: tag1 is written back with
		// its existing value, and idPersona is added before the bundle is handed to the detail
		// fragment.
		Bundle bndl = getArguments();
		bndl.putString("tag1",
				getArguments().getString("tag1"));
		bndl.putString("idPersona", idPersona);
		frammento.setArguments(bndl);

		mCallback.onFragmentItemSelected(frammento, getId(), null);

	}

	@Override
	protected void refreshContent() {

		// The programme update runs off the UI thread. Its callback returns early when the
		// fragment has lost its activity; otherwise it marks the list stale, reloads it and stops
		// the swipe spinner.
		new Thread(new Runnable() {

			@Override
			public void run() {

				MenuProgrammaFragment.aggiornaProgramma(getActivity(),
						idEvento, new Runnable() {

							@Override
							public void run() {

								// the user may have left the screen during the update
								if (getActivity() == null)
									return;
								elencoPersone = null;
								caricaDati();

								mSwipeRefreshLayout.setRefreshing(false);

							}
						});
			}

            @Override
            protected void finalize() throws Throwable {

                super.finalize();
            }
        }).start();

	}

	@Override
	protected boolean getRefreshingEnabled() {

		return true;
	}
}
