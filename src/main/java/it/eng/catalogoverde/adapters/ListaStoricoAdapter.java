/*
 * Turns a list of Consulenza records into history rows, one per consultation, with start and end
 * time, coordinates, duration, a distance figure and a send-status icon. getView inflates or
 * reuses a row and looks up its widgets into instance fields. It then attaches two map buttons and
 * calls impostaView, which fills those same fields. The fields are overwritten on every getView
 * call, so impostaView must run in the same call, right after the lookups. The strings "np" and
 * "nr" in coordinate and timestamp values mark missing data and switch the row to fallback texts.
 */
package it.eng.catalogoverde.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import it.eng.catalogoverde.R;
import it.eng.catalogoverde.entity.Consulenza;
import it.eng.catalogoverde.util.StatoInvioGeoposizioneVisita;
import it.eng.catalogoverde.util.Util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * The Class ListaStoricoAdapter.
 */
public class ListaStoricoAdapter extends ArrayAdapter<Consulenza> {

	/** The Constant LISTASTORICOADAPTER. */
	public static String LISTASTORICOADAPTER = "ListaStoricoAdapter";

	/** The context. */
	private Context context;

	/** The text views of the row. */
	private TextView tv_id, tv_consulenza, tv_inizio_consulenza, tv_fine_consulenza, tv_durata, tv_stima,
	tv_long_inizio_consulenza, tv_lat_inizio_consulenza, tv_alt_inizio_consulenza,
	tv_long_fine_consulenza, tv_lat_fine_consulenza, tv_alt_fine_consulenza;

	/** The view. */
	private View view;

	/**
	 * Shows the done drawable, or the error drawable when either geoposition send ended with
	 * errors.
	 */
	private ImageView imageView;

	/** The visualizza geolocalizzazione inizio consulenza. */
	private Button visualizzaInizioVisitaGM;

	/** The visualizza geolocalizzazione fine consulenza. */
	private Button visualizzaFineVisitaGM;

	/** The uri done. */
	private final String uriDone = "@drawable/done";

	/** The uri error. */
	private final String uriError = "@drawable/error";

	/** The m inflater. */
	private final LayoutInflater mInflater;

	/**
	 * The stock two-line layout given to super is never used for rows, because getView inflates
	 * row_layout_storico itself; the inflater is fetched once here and reused for every row.
	 */
	public ListaStoricoAdapter(Context context) {
		super(context, android.R.layout.simple_list_item_2);
		this.context = context;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Replaces the whole content: clear empties the list, a null list leaves it empty, and each
	 * add goes through ArrayAdapter, which by default notifies attached observers.
	 */
	public void setData(List<Consulenza> data) {
		clear();
		if (data != null) {
			for (Consulenza appEntry : data) {
				add(appEntry);
			}
		}

	}


	/* (non-Javadoc)
	 * @see android.widget.ArrayAdapter#insert(java.lang.Object, int)
	 */
	@Override
	public void insert(Consulenza object, int index) {
		// Only delegates to ArrayAdapter; the override adds no behaviour.
		super.insert(object, index);

	}

	/* (non-Javadoc)
	 * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		// A recycled row is reused as it is, so every widget state set below must be set on every
		// call, not only on inflation; attachToRoot is false so the list itself adds the view.
		if (convertView == null) {
			view = mInflater.inflate(R.layout.row_layout_storico, parent, false);
		} else {
			view = convertView;
		}

		// Declared final so the two click listeners below can capture this row's record.
		final Consulenza item = getItem(position);

		// These lookups write into fields shared with impostaView, which reads them without
		// looking them up again.
		tv_id = (TextView) view.findViewById(R.id.tv_id);

		tv_consulenza = (TextView) view.findViewById(R.id.tv_consulenza);
		tv_inizio_consulenza = (TextView) view.findViewById(R.id.tv_inizio_consulenza);
		tv_long_inizio_consulenza = (TextView) view.findViewById(R.id.tv_long_inizio_consulenza);
		tv_lat_inizio_consulenza = (TextView) view.findViewById(R.id.tv_lat_inizio_consulenza);
		tv_alt_inizio_consulenza = (TextView) view.findViewById(R.id.tv_alt_inizio_consulenza);

		tv_fine_consulenza = (TextView) view.findViewById(R.id.tv_fine_consulenza);
		tv_long_fine_consulenza = (TextView) view.findViewById(R.id.tv_long_fine_consulenza);
		tv_lat_fine_consulenza = (TextView) view.findViewById(R.id.tv_lat_fine_consulenza);
		tv_alt_fine_consulenza = (TextView) view.findViewById(R.id.tv_alt_fine_consulenza);

		tv_durata = (TextView) view.findViewById(R.id.tv_durata);

		tv_stima = (TextView) view.findViewById(R.id.tv_stima);

		imageView = (ImageView) view.findViewById(R.id.imageView);

		// Button visualizzazione inizio cosulenza su Google Maps
		visualizzaInizioVisitaGM = (Button) view.findViewById(R.id.google_maps_ini_stor);
		// A new listener is set on each call, so a recycled row's button always opens the record
		// now bound to it and not the earlier one.
		visualizzaInizioVisitaGM.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A comma decimal separator is turned into a dot for the maps query, so "45,07"
				// becomes "45.07". Only the latitude is checked for "np" or "nr".
				String lat = item.lat_inizio.replace(',', '.');
				String lon = item.lon_inizio.replace(',', '.');
				// A missing start latitude shows the warning dialog instead of opening a map; the
				// longitude is not checked.
				if ("np".equals(lat) || "nr".equals(lat)) {

					AlertDialog d = buildAlertDialog();
					d.show();

				}else{
					// For lat "45,07" and lon "7,68" the query becomes loc:45.07,7.68, opened by
					// whatever app handles ACTION_VIEW for that URI.
					Intent browserIntent = new Intent(Intent.ACTION_VIEW,
							Uri.parse("http://maps.google.com/maps?q=loc:" + lat + ","
									+ lon));
					context.startActivity(browserIntent);
				}
			}
		});

		// Button visualizzazione fine cosulenza su Google Maps
		visualizzaFineVisitaGM = (Button) view.findViewById(R.id.google_maps_fin_stor);
		visualizzaFineVisitaGM.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Same flow as the start button but reads the end coordinates, with the same
				// comma-to-dot step and latitude-only check.
				String lat = item.lat_fine.replace(',', '.');
				String lon = item.lon_fine.replace(',', '.');
				if ("np".equals(lat) || "nr".equals(lat)) {

					AlertDialog d = buildAlertDialog();
					d.show();

				}else{
					Intent browserIntent = new Intent(Intent.ACTION_VIEW,
							Uri.parse("http://maps.google.com/maps?q=loc:" + lat + ","
									+ lon));
					context.startActivity(browserIntent);
				}
			}
		});


		impostaView(item);


		return view;
	}

	/**
	 * Builds the alert dialog.
	 *
	 * @return the alert dialog
	 */
	private AlertDialog buildAlertDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("Attenzione! Non è possibile visualizzare la geolocalizzazione su Google Maps perchè i dati non sono validi");

		// Not cancelable, so only the "Continua" button closes the dialog.
		builder.setCancelable(false);
		builder.setPositiveButton(
				"Continua",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

		AlertDialog alert = builder.create();
		return alert;
	}


	/**
	 * Impostaview.
	 *
	 * @param item the item
	 */
	private void impostaView(Consulenza item) {
		tv_id.setText(""+item.id);
		String idVisita = "";
		// An id_visita of -1 means no visit number, and an empty string is passed to the format so
		// that slot stays blank.
		if(item.id_visita != -1){
			idVisita = String.valueOf(item.id_visita);
		}
		tv_consulenza.setText(context.getResources().getString(R.string.storicoConsPer, idVisita, item.consulente));
		tv_inizio_consulenza.setText(context.getResources().getString(R.string.storicoInizioCons, Util.formatTime(item.timestamp_inizio)));
		tv_long_inizio_consulenza.setText(context.getResources().getString(R.string.storicoLongitudine, Util.evaluate(context, item.lon_inizio)));
		tv_lat_inizio_consulenza.setText(context.getResources().getString(R.string.storicoLatitudine, Util.evaluate(context, item.lat_inizio)));
		tv_alt_inizio_consulenza.setText(context.getResources().getString(R.string.storicoAltitudine, Util.evaluate2(context, item.alt_inizio)));
		String text;
		// An end longitude of "np" marks a visit that ran past its maximum length; the end
		// coordinates, duration and estimate are hidden. The else branch restores visibility
		// because a recycled row may still have them hidden.
		if (item.lon_fine.equals("np")) {
			text = "- Visita scaduta perche' superata la durata massima della visita. ";
			tv_long_fine_consulenza.setVisibility(TextView.GONE);
			tv_lat_fine_consulenza.setVisibility(TextView.GONE);
			tv_alt_fine_consulenza.setVisibility(TextView.GONE);
			tv_durata.setVisibility(TextView.GONE);
			tv_stima.setVisibility(TextView.GONE);
		}else{
			text = context.getResources().getString(R.string.storicoFineCons, "", Util.formatTime(item.timestamp_fine));
			tv_long_fine_consulenza.setVisibility(TextView.VISIBLE);
			tv_lat_fine_consulenza.setVisibility(TextView.VISIBLE);
			tv_alt_fine_consulenza.setVisibility(TextView.VISIBLE);
			tv_durata.setVisibility(TextView.VISIBLE);
			tv_stima.setVisibility(TextView.VISIBLE);

		}
		tv_fine_consulenza.setText(text);
		// The end texts are set even when hidden, so a later reuse of this row never shows stale
		// values.
		tv_long_fine_consulenza.setText(context.getResources().getString(R.string.storicoLongitudine, Util.evaluate(context, item.lon_fine)));
		tv_lat_fine_consulenza.setText(context.getResources().getString(R.string.storicoLatitudine, Util.evaluate(context, item.lat_fine)));
		tv_alt_fine_consulenza.setText(context.getResources().getString(R.string.storicoAltitudine, Util.evaluate2(context, item.alt_fine)));

		// The icon is reset to done first; without this a recycled row could keep the error icon
		// from a previous record.
		imageView.setImageDrawable(getDrawableFromUri(uriDone));

		// The error icon is used if either the start or the end send status equals the code of
		// INVIATO_POST_CON_ERRORI.
		if(item.stato_invio_geoposizione_inizio_att.equals(StatoInvioGeoposizioneVisita.INVIATO_POST_CON_ERRORI.codice)||
				item.stato_invio_geoposizione_fine_att.equals(StatoInvioGeoposizioneVisita.INVIATO_POST_CON_ERRORI.codice)){
			imageView.setImageDrawable(getDrawableFromUri(uriError));
		}

		// If any timestamp is "np" or "nr", no duration can be computed and the expired text is
		// shown instead.
		if(item.timestamp_inizio.equals("np") || item.timestamp_inizio.equals("nr") 
				|| item.timestamp_fine.equals("np") || item.timestamp_fine.equals("nr")){

			tv_durata.setText(context.getResources().getString(R.string.scaduto));

		}else{

			// Timestamps are read as UTC and must be at least 19 characters long; only the first
			// 19 are parsed, so anything after the seconds is ignored.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

			Date dataInizioVisita = null;
			Date dataFineVisita = null;
			try {
				dataInizioVisita = sdf.parse(item.timestamp_inizio.substring(0, 19));
				dataFineVisita = sdf.parse(item.timestamp_fine.substring(0, 19));

			} catch (ParseException e) {
				e.printStackTrace();
			}

			// Both parsed dates are passed to Util.calcolaTempoVisita as epoch milliseconds, and
			// the result fills the duration template.
			String durata = Util.calcolaTempoVisita(dataInizioVisita.getTime(), dataFineVisita.getTime() );
			tv_durata.setText(context.getResources().getString(R.string.storicoDurata, durata ));

		}

		// A missing latitude at either end means there is no distance to show, so the no-threshold
		// text is used.
		if (   "np".equals(item.lat_inizio) 
				|| "nr".equals(item.lat_inizio) 
				||  "np".equals(item.lat_fine)
				|| "nr".equals(item.lat_fine)){

			tv_stima.setText(context.getResources().getString(R.string.nosoglia));

		}else {
			// Coordinates are converted from comma to dot decimals before parsing. The distance
			// returned by Util is rounded to the nearest whole number, for example 12.5 becomes
			// 13, and inserted into the soglia template.
			int sogliaDistanza = Math.round(Util.calculateDistanceBetweenPoints(
					Double.parseDouble(item.lat_inizio.replace(',', '.')),
					Double.parseDouble(item.lon_inizio.replace(',', '.')),
					Double.parseDouble(item.lat_fine.replace(',', '.')), 
					Double.parseDouble(item.lon_fine.replace(',', '.'))));

			String lab = context.getResources().getString(R.string.soglia, sogliaDistanza);
			tv_stima.setText(lab);

		}

	}


	/**
	 * Gets the drawable named by uri.
	 *
	 * @param uri the uri
	 * @return the drawable
	 */
	private Drawable getDrawableFromUri(String uri)
	{
		// The name is resolved in the app's own package; with a null type the "@drawable/" prefix
		// in the string selects the resource type.
		int imageResource = context.getResources().getIdentifier(uri, null, context.getPackageName());
		Drawable res = ContextCompat.getDrawable(context, imageResource);
		return res;
	}

}
