/*
 * Wraps the app's REST calls to the server under Constants.BASE_URL: starting and ending a visit,
 * the company list, the registration key, the version check, the configuration, the visit history
 * and the reinstallation request. Each public method builds its own loopj HTTP client and sets
 * headers such as numeroCellulare and appKey. Request DTOs are serialized with Gson, and the
 * outcome goes to the listener the caller passes in. Reply bodies become DTOs through the private
 * parse helpers, and error replies take their text from the usrMsg response header. getAppKey runs
 * synchronously; the other requests are asynchronous.
 */
package it.eng.catalogoverde.backend;

import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import it.eng.catalogoverde.backend.listeners.CheckVersioneListener;
import it.eng.catalogoverde.backend.listeners.ConfigurazioneListener;
import it.eng.catalogoverde.backend.listeners.GetTokenCompletionListener;
import it.eng.catalogoverde.backend.listeners.InvioDatiAttivitaCompletionListener;
import it.eng.catalogoverde.backend.listeners.InvioReinstallazioneCompletionListener;
import it.eng.catalogoverde.backend.listeners.ListaAziendeCompletionListener;
import it.eng.catalogoverde.backend.listeners.ListaStoricoCompletionListener;
import it.eng.catalogoverde.dto.ConfigurazioneDTO;
import it.eng.catalogoverde.dto.RegistrazioneDTO;
import it.eng.catalogoverde.dto.ReinstallazioneDTO;
import it.eng.catalogoverde.dto.StoricoDTO;
import it.eng.catalogoverde.dto.VersioneDTO;
import it.eng.catalogoverde.dto.VisiteDTO;
import it.eng.catalogoverde.entity.Azienda;
import it.eng.catalogoverde.util.Constants;
import it.eng.catalogoverde.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistreVisiteBackend {
    /**
     * Log tag used by the parse helpers when Gson fails.
     */
    private String ACTIVITY = "RegistreVisiteBackend";
    private int timeoutInOreComunicazioneVisita;
    private static RegistreVisiteBackend istance;
    private static final String authKey = "TODO";
    private Context context;

    /**
     * The Context is passed as the first argument to the post, put and get calls that accept one;
     * getAppKey, getAppKeyAsync, doCheckVersione, getConfigurazione and getDatiStorico do not use
     * it.
     */
    public RegistreVisiteBackend(Context context){
        this.context = context;
    }

    /**
     * Sends the visit DTO as JSON to visita/iniziale, and tipoChiamata picks the verb by
     * case-insensitive comparison with Constants.POST and Constants.PUT. A value matching neither,
     * including null (which equalsIgnoreCase treats as no match), sends nothing and never calls
     * the listener. On POST success the listener gets the VisiteDTO parsed from the reply; on PUT
     * success it gets an empty one.
     */
    public void InvioInizioAttivita(final InvioDatiAttivitaCompletionListener completionListener, VisiteDTO consulenteDTO, String appKey, String numTel, String tipoChiamata){

        Gson gsonParser = new Gson();
        String columnJson = gsonParser.toJson(consulenteDTO);
        String endpoint_url = Constants.BASE_URL + "authe/visita/iniziale.json";
        AsyncHttpClient client = new AsyncHttpClient();
        // On an emulator this client is routed through a fixed authenticated proxy; on a device it
        // connects directly.
        if (Util.isEmulator()){
            client.setProxy("203.0.113.10", 3128, "proxy_user", "PROXY_PASSWORD");
        }
        client.addHeader("Accept", "application/json");
        client.addHeader("Content-Type", "application/json");
        client.addHeader("appKey", appKey);
        // loopj's setTimeout applies the value to both the connect and the response timeout.
        client.setTimeout(Constants.TIMEOUT_WS);
        client.addHeader("numeroCellulare", numTel);

        // Version, environment and device/firmware headers describe the app build and handset to
        // the server; this endpoint uses the names version and ambiente.
        client.addHeader("version", "2.16");

        client.addHeader("device.brand", Build.BRAND);
        client.addHeader("device.device", Build.DEVICE);
        client.addHeader("device.model", Build.MODEL);
        client.addHeader("device.id", Build.ID);
        client.addHeader("device.product", Build.PRODUCT);
        client.addHeader("firmware.sdk", Build.VERSION.SDK);
        client.addHeader("firmware.release", Build.VERSION.RELEASE);
        client.addHeader("firmware.incremental", Build.VERSION.INCREMENTAL);

        client.addHeader("ambiente", "PROD");


        {
            // If building the entity throws, the exception is dropped and entity stays null, and
            // the request below is still issued with that value.
            StringEntity entity = null;
            try {
                entity = new StringEntity(columnJson);
            } catch (Exception e) {
            }
            if (Constants.POST.equalsIgnoreCase(tipoChiamata)){
                // Answers on the main looper, also when ScheduleReinvioVisite sends from its pool thread.
                client.post(this.context, endpoint_url, entity, "application/json", new AsyncHttpResponseHandler(Looper.getMainLooper()) {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                        // Gson maps the reply body onto a VisiteDTO; an empty body makes fromJson
                        // return null, which is what the listener then receives.
                        completionListener.onSuccessInvioDati(parseInvioDatiResponse(new String(responseBody)));

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                        // Reads the usrMsg header first. If that throws, for example because
                        // headers is null, the Throwable's localized message is reported instead.
                        // A reply without usrMsg yields an empty string, not the fallback.
                        try{
                            String usrErrMsg = getUsrErrMsgFromHeader(headers);
                            completionListener.onError(statusCode, usrErrMsg);
                        } catch (Exception e){
                            completionListener.onError(statusCode, error.getLocalizedMessage());
                        }


                    }
                });
            }
            // Checked independently of the POST branch. Its handler uses the default constructor,
            // so unlike the POST branch its callbacks are not forced onto the main looper.
            if (Constants.PUT.equalsIgnoreCase(tipoChiamata)){
                client.put(this.context, endpoint_url, entity, "text/plain", new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                        // The reply body is ignored; the listener receives a new, empty VisiteDTO.
                        completionListener.onSuccessInvioDati(new VisiteDTO());
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                        try{
                            String usrErrMsg = getUsrErrMsgFromHeader(headers);
                            completionListener.onError(statusCode, usrErrMsg);
                        } catch (Exception e) {
                            completionListener.onError(statusCode, error.getLocalizedMessage());
                        }

                    }
                });
            }

        }

    }

    /**
     * Same flow as InvioInizioAttivita, aimed at visita/finale, with accesso choosing PUT or POST.
     * Here accesso is the receiver of equalsIgnoreCase, so a null accesso throws
     * NullPointerException before anything is sent. No version, environment or device headers are
     * added for this endpoint.
     */
    public void InvioFineAttivita(final InvioDatiAttivitaCompletionListener completionListener, VisiteDTO consulenteDTO, String appKey, String numTel, String accesso){

        Gson gsonParser = new Gson();
        String columnJson = gsonParser.toJson(consulenteDTO);
        String endpoint_url = Constants.BASE_URL + "authe/visita/finale.json";
        AsyncHttpClient client = new AsyncHttpClient();
        if (Util.isEmulator()){
            client.setProxy("203.0.113.10", 3128, "proxy_user", "PROXY_PASSWORD");
        }
        client.addHeader("Accept", "application/json");
        client.addHeader("Content-Type", "application/json");
        client.addHeader("appKey", appKey);
        client.setTimeout(Constants.TIMEOUT_WS);
        client.addHeader("numeroCellulare", numTel);


        {


            StringEntity entity = null;
            try {
                entity = new StringEntity(columnJson);
            } catch (Exception e) {

            }

            // The PUT branch discards the body and reports an empty VisiteDTO, as in the start
            // call; the order of the two branches does not matter because each tests a different
            // constant.
            if (accesso.equalsIgnoreCase(Constants.PUT)){
                client.put(this.context, endpoint_url, entity, "application/json", new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                        completionListener.onSuccessInvioDati(new VisiteDTO());
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                        try{
                            String usrErrMsg = getUsrErrMsgFromHeader(headers);
                            completionListener.onError(statusCode, usrErrMsg);
                        } catch (Exception e) {
                            completionListener.onError(statusCode, error.getLocalizedMessage());
                        }

                    }
                });
            }

            if (accesso.equalsIgnoreCase(Constants.POST)){
                // Answers on the main looper, also when ScheduleReinvioVisite sends from its pool thread.
                client.post(this.context, endpoint_url, entity, "application/json", new AsyncHttpResponseHandler(Looper.getMainLooper()) {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                        // POST success parses the body into a VisiteDTO with Gson and passes it
                        // on.
                        completionListener.onSuccessInvioDati(parseInvioDatiResponse(new String(responseBody)));

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                        try{
                            String usrErrMsg = getUsrErrMsgFromHeader(headers);
                            completionListener.onError(statusCode, usrErrMsg);
                        } catch (Exception e) {
                            completionListener.onError(statusCode, error.getLocalizedMessage());
                        }
                    }
                });
            }



        }

    }

    /**
     * Fetches the user's companies with a GET to authe/aziende.json and reports them as Azienda
     * objects. Only status 200 is parsed, and 204 yields an empty list. Any other status the
     * library treats as success goes to onError with the raw body as the message.
     */
    public void getListaAziende(final ListaAziendeCompletionListener completionListener , String telephon, String appKey){

        String endpoint_url = Constants.BASE_URL + "authe/aziende.json";
        AsyncHttpClient client = new AsyncHttpClient();
        client.addHeader("Accept", "application/json");
        client.setTimeout(Constants.TIMEOUT_WS);
        if (Util.isEmulator()){
            client.setProxy("203.0.113.10", 3128, "proxy_user", "PROXY_PASSWORD");
        }

        client.addHeader("numeroCellulare", telephon);
        client.addHeader("appKey", appKey);

        client.get(this.context, endpoint_url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // A null body becomes an empty string, so neither the 204 branch nor the fallback
                // error branch builds a String from null.
                String res = responseBody != null ? new String(responseBody) : "";

                if (statusCode == 200) {
                    // For example, a body holding a two-element JSON array gives a list of two
                    // Azienda objects, in array order.
                    completionListener.onSuccess(parseListaAziende(res));
                } else if (statusCode == 204) {
                    List<Azienda> aziendas = new ArrayList<Azienda>();
                    completionListener.onSuccess(aziendas);
                } else {
                    completionListener.onError(statusCode, res);
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error){
                // Same fallback as the other calls: the usrMsg header first, then the Throwable
                // message if reading headers throws.
                try{
                    String usrErrMsg = getUsrErrMsgFromHeader(headers);
                    completionListener.onError(statusCode, usrErrMsg);
                }catch(Exception e){
                    completionListener.onError(statusCode, error.getLocalizedMessage());
                }

            }

        });

    }

    /**
     * Requests registration data from registrazione.json, sending only numeroCellulare.
     * SyncHttpClient runs the request on the calling thread and calls the handler before get
     * returns, so the listener has already been called when this method ends. A success status
     * other than 200 goes to onError with the body text.
     */
    public void getAppKey (final GetTokenCompletionListener completionListener, String telephon) {

        SyncHttpClient client = new SyncHttpClient();
        RequestParams params = new RequestParams();
        String endpoint_url = Constants.BASE_URL + "registrazione.json";

        if (Util.isEmulator()) {
            client.setProxy("203.0.113.10", 3128, "proxy_user", "PROXY_PASSWORD");
        }

        client.addHeader("numeroCellulare", telephon);
        client.setTimeout(Constants.TIMEOUT_WS);
        // RequestParams is empty, so the GET carries no query string.
        client.get(endpoint_url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if (statusCode == 200) {
                    completionListener.onSuccess(convertFromJsonToRegistrazioneDTO(new String(responseBody)));
                } else {
                    completionListener.onError(statusCode, new String(responseBody));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error){
                try{
                    String usrErrMsg = getUsrErrMsgFromHeader(headers);
                    completionListener.onError(statusCode, usrErrMsg);
                }catch(Exception e){
                    completionListener.onError(statusCode, error.getLocalizedMessage());
                }

            }
        });

    }

    /**
     * Same request as getAppKey but through AsyncHttpClient: the method returns at once and the
     * handler calls the listener later.
     */
    public void getAppKeyAsync (final GetTokenCompletionListener completionListener,String telephon){
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        String endpoint_url = Constants.BASE_URL + "registrazione.json";

        if (Util.isEmulator()){
            client.setProxy("203.0.113.10", 3128, "proxy_user", "PROXY_PASSWORD");
        }
        client.addHeader("numeroCellulare", telephon);
        client.setTimeout(Constants.TIMEOUT_WS);

        client.get(endpoint_url, params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        if (statusCode == 200) {
                            completionListener.onSuccess(convertFromJsonToRegistrazioneDTO(new String(responseBody)));
                        } else {
                            completionListener.onError(statusCode, new String(responseBody));
                        }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error){
                try{
                    String usrErrMsg = getUsrErrMsgFromHeader(headers);
                    completionListener.onError(statusCode, usrErrMsg);
                }catch(Exception e){
                    completionListener.onError(statusCode, error.getLocalizedMessage());
                }
            }

        });

    }



    /**
     *
     * @param content - JSONString
     * @return array where 0 is the public key and 1 is the visit timeout in milliseconds
     */
    public String[] parseKey(String content){
        // Defaults are an empty key and DEFAULT_TIMEOUT_COMUNICAZIONE_VISITA as text; each one
        // stays if parsing fails before it is overwritten.
        String code = "";
        String[] contentArrayTimeout;
        contentArrayTimeout = new String[2];
        String timeout = String.valueOf(Constants.DEFAULT_TIMEOUT_COMUNICAZIONE_VISITA);


        try {
            JSONObject obj = new JSONObject(content);
            // publicKey is read first. So JSON with the key but no timeoutInOreComunicazioneVisita
            // returns that key with the default timeout, while a missing key leaves both defaults.
            code = obj.getString("publicKey");
            double timeoutInOreDecimal = new JSONObject(content).getDouble("timeoutInOreComunicazioneVisita");
            // hours to milliseconds
            double timeoutInMillis = timeoutInOreDecimal * 60 * 60 * 1000;
            // Example: 1.5 hours gives 1.5 × 3,600,000 = 5,400,000 ms. The cast drops fractions of
            // a millisecond, and Java's narrowing rule clamps anything above about 596.5 hours to
            // Integer.MAX_VALUE, 2147483647.
            int timeoutInMillisInteger = (int) timeoutInMillis;
            timeout = timeoutInMillisInteger + "";

        } catch (JSONException e) {
            // A JSONException is only printed; the method still returns a two-element array.
            e.printStackTrace();
        }
        contentArrayTimeout[0] = code;
        contentArrayTimeout[1] = timeout;
        return contentArrayTimeout;
    }

    /**
     * Gson exceptions on a malformed body are not caught here, so they surface in the calling
     * onSuccess callback.
     */
    private VisiteDTO parseInvioDatiResponse(String content){
        Gson gson = new Gson();
        VisiteDTO consulenteDTO = gson.fromJson(content, VisiteDTO.class);
        return consulenteDTO;
    }

    /**
     * The company list arrives as a JSON array of VisiteDTO-shaped objects. Each element's cuaa,
     * ragioneSociale, idDomandaEsterna, settoreDescrBreve and display are copied into a new
     * Azienda.
     */
    private List<Azienda> parseListaAziende(String jsonString) {
        List<Azienda> aziendas = new ArrayList<Azienda>();
        try {
            Gson gsonParser = new Gson();
            final VisiteDTO[] azs = gsonParser.fromJson(jsonString, VisiteDTO[].class);
            for (int i = 0; i < azs.length; i++) {
                Azienda az = new Azienda();
                az.setAziendaCuaa(azs[i].cuaa);
                az.setAziendaRagioneSociale(azs[i].ragioneSociale);
                az.setIdDomanda(azs[i].idDomandaEsterna);
                az.setSettoreDescrizioneBreve(azs[i].settoreDescrBreve);
                az.setDisplay(azs[i].display);
                aziendas.add(az);
            }
        } catch (Exception e) {
            // Any failure is logged, including the null array Gson returns for an empty or null
            // body. The Azienda objects built before it are returned, so the result is never null.
            Log.d(this.ACTIVITY, e.getLocalizedMessage());
        }
        return aziendas;
    }

    /**
     * Sends the app version, environment and device details as headers on a PUT with no body to
     * aggiornamento.json. A 200, 201 or 202 reply is parsed into a VersioneDTO; any other success
     * status reaches onError with an empty message.
     */
    public void doCheckVersione(final CheckVersioneListener checkVersioneListener, String numeroTelefono, String appKey) {

        String endpoint_url = Constants.BASE_URL + "aggiornamento.json";

        AsyncHttpClient client = new AsyncHttpClient();

        client.addHeader("Accept", "application/json");
        client.setTimeout(Constants.TIMEOUT_WS);
        client.addHeader("numeroCellulare", numeroTelefono);

        // The names here are versione and app.ambiente, unlike the version and ambiente headers
        // sent by InvioInizioAttivita.
        client.addHeader("versione", "2.16");

        client.addHeader("app.ambiente", "PROD");
        client.addHeader("device.brand", Build.BRAND);
        client.addHeader("device.device", Build.DEVICE);
        client.addHeader("device.model", Build.MODEL);
        client.addHeader("device.id", Build.ID);
        client.addHeader("device.product", Build.PRODUCT);
        client.addHeader("firmware.sdk", Build.VERSION.SDK);
        client.addHeader("firmware.release", Build.VERSION.RELEASE);
        client.addHeader("firmware.incremental", Build.VERSION.INCREMENTAL);
        client.addHeader("appKey", appKey);
        if (Util.isEmulator()){
            client.setProxy("203.0.113.10", 3128, "proxy_user", "PROXY_PASSWORD");
        }

        // This put overload takes no Context and no entity, so the request carries headers only.
        client.put(endpoint_url, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                if (statusCode == 200 || statusCode == 201 || statusCode == 202) {
                    checkVersioneListener.onSuccessCheckVersione(parseVersioneDTO(new String(responseBody)));
                } else {
                    checkVersioneListener.onError(statusCode, "");
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error){

                try{
                    String usrErrMsg = getUsrErrMsgFromHeader(headers);
                    checkVersioneListener.onError(statusCode, usrErrMsg);
                }catch (Exception e) {
                    checkVersioneListener.onError(statusCode, error.getLocalizedMessage());
                }

            }

        });

    }

    /**
     * Loads configuration with a GET to configurations.json, sending the phone number and a
     * major.minor version. The reply is parsed into a ConfigurazioneDTO under the same status
     * rules as doCheckVersione.
     */
    public void getConfigurazione(final ConfigurazioneListener configurazioneListener, String numeroTelefono, String appKey) {

        AsyncHttpClient client = new AsyncHttpClient();
        client.addHeader("Accept", "application/json");
        client.setTimeout(Constants.TIMEOUT_WS);

        client.addHeader("numeroCellulare", numeroTelefono);
        String auxVersion = "2.16";
        // The split is on a literal dot: "2.16" becomes ["2","16"] and rejoins as "2.16", and a
        // value like "2.16.3" would become "2.16". The string needs at least one dot, or index 1
        // is out of bounds.
        String[] auxVersionArray = auxVersion.split("\\.");
        auxVersion = auxVersionArray[0] + "." + auxVersionArray[1];
        client.addHeader("versione", auxVersion);
        if (Util.isEmulator()){
            client.setProxy("203.0.113.10", 3128, "proxy_user", "PROXY_PASSWORD");
        }

        String endpoint_url = Constants.BASE_URL + "configurations.json";

        client.get(endpoint_url, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                // Only 200, 201 and 202 are parsed; any other success status reports an empty
                // message.
                if (statusCode == 200 || statusCode == 201 || statusCode == 202) {
                    configurazioneListener.onSuccessConfigurazione(parseConfigurazioneDTO(new String(responseBody)));
                } else {
                    configurazioneListener.onError(statusCode, "");
                }


            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error){

                try{
                    String usrErrMsg = getUsrErrMsgFromHeader(headers);
                    configurazioneListener.onError(statusCode, usrErrMsg);
                }catch (Exception e) {
                    configurazioneListener.onError(statusCode, error.getLocalizedMessage());
                }

            }

        });

    }

    /**
     * Downloads the visit history from authe/visite/storico.json with a longer timeout than the
     * other calls. The parsed array goes to the listener for any success status, without checking
     * the code.
     */
    public void getDatiStorico(final ListaStoricoCompletionListener listaStoricoCompletionListener, String numeroTelefono, String appKey) {

        AsyncHttpClient client = new AsyncHttpClient();
        client.addHeader("Accept", "application/json");
        // 6 × 60 × 1000 = 360,000 ms, six minutes, instead of Constants.TIMEOUT_WS.
        client.setTimeout(6 * 60 * 1000);

        client.addHeader("numeroCellulare", numeroTelefono);
        client.addHeader("appKey", appKey);
        if (Util.isEmulator()){
            client.setProxy("203.0.113.10", 3128, "proxy_user", "PROXY_PASSWORD");
        }

        String endpoint_url = Constants.BASE_URL + "authe/visite/storico.json";

        client.get(endpoint_url, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                listaStoricoCompletionListener.onSuccess(parseStoricoVisiteDTO(new String(responseBody)));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error){

                try{
                    String usrErrMsg = getUsrErrMsgFromHeader(headers);
                    listaStoricoCompletionListener.onError(statusCode, usrErrMsg);
                }catch (Exception e) {
                    listaStoricoCompletionListener.onError(statusCode, error.getLocalizedMessage());
                }

            }

        });

    }

    /**
     * Gson mapping of the version-check reply; parse errors are not caught here.
     */
    private VersioneDTO parseVersioneDTO(String content){
        Gson gson = new Gson();
        VersioneDTO versioneDTO = gson.fromJson(content, VersioneDTO.class);
        return versioneDTO;
    }

    /**
     * Gson mapping of the registration reply shared by getAppKey and getAppKeyAsync.
     */
    private RegistrazioneDTO convertFromJsonToRegistrazioneDTO(String content){
        Gson gson = new Gson();
        RegistrazioneDTO registrazioneDTO = gson.fromJson(content, RegistrazioneDTO.class);
        return registrazioneDTO;
    }

    /**
     * Gson mapping of the configuration reply; parse errors are not caught here.
     */
    private ConfigurazioneDTO parseConfigurazioneDTO(String content){
        Gson gson = new Gson();
        ConfigurazioneDTO configurazioneDTO = gson.fromJson(content, ConfigurazioneDTO.class);
        return configurazioneDTO;
    }

    private StoricoDTO[] parseStoricoVisiteDTO(String jsonString) {
        // Starts from an empty array, so a Gson exception yields zero entries. An empty body
        // instead makes fromJson return null, which replaces this default and is returned.
        StoricoDTO[] sto = new StoricoDTO[]{};
        try {
            Gson gsonParser = new Gson();
            sto = gsonParser.fromJson(jsonString, StoricoDTO[].class);
        } catch (Exception e) {
            Log.d(this.ACTIVITY, e.getLocalizedMessage());
        }
        return sto;
    }

    /**
     * Scans every response header for the exact, case-sensitive name usrMsg; when several match,
     * the last one wins, and none gives an empty string. A null headers array throws
     * NullPointerException, which each onFailure caller catches to fall back to the Throwable
     * message.
     */
    private String getUsrErrMsgFromHeader(Header[] headers){

        String usrMsg = "";
        for(int i=0; i<headers.length;i++){
            Header h = headers[i];
            if ("usrMsg".equals(h.getName())){
                usrMsg = h.getValue();
            }
        }
        return usrMsg;

    }

    /**
     * Same scan for logMsg; only the reinstallation success callback calls it.
     */
    private String getLogMsgFromHeader(Header[] headers){

        String logMsg = "";
        for(int i=0; i<headers.length;i++){
            Header h = headers[i];
            if ("logMsg".equals(h.getName())){
                logMsg = h.getValue();
            }
        }
        return logMsg;

    }

    /**
     * Posts a ReinstallazioneDTO as JSON to authe/richiestaReinstallazione.json. On success the
     * server's usrMsg and logMsg headers, empty when absent, go to the listener, and the reply
     * body is not read.
     */
    public void InvioDatiReinstallazione(final InvioReinstallazioneCompletionListener completionListener, ReinstallazioneDTO reinstallazioneDTO, String appKey, String numTelelefonoAttuale){

        Gson gsonParser = new Gson();
        String columnJson = gsonParser.toJson(reinstallazioneDTO);
        String endpoint_url = Constants.BASE_URL + "authe/richiestaReinstallazione.json";
        AsyncHttpClient client = new AsyncHttpClient();
        if (Util.isEmulator()){
            client.setProxy("203.0.113.10", 3128, "proxy_user", "PROXY_PASSWORD");
        }
        client.addHeader("Accept", "application/json");
        client.addHeader("Content-Type", "application/json");
        client.setTimeout(Constants.TIMEOUT_WS);
        client.addHeader("numeroCellulare", numTelelefonoAttuale);
        client.addHeader("appKey", appKey);

        {


            // As in the visit calls, a failure to build the entity is swallowed and the post goes
            // out with a null entity.
            StringEntity entity = null;
            try {
                entity = new StringEntity(columnJson);
            } catch (Exception e) {
            }


                client.post(this.context, endpoint_url, entity, "application/json", new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                        String usrErrMsg = getUsrErrMsgFromHeader(headers);
                        String logMsg = getLogMsgFromHeader(headers);

                        completionListener.onSuccessInvioDatiReinstallazione(usrErrMsg,logMsg);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                        try {
                            String usrErrMsg = getUsrErrMsgFromHeader(headers);
                            completionListener.onError(statusCode, usrErrMsg);
                        } catch (Exception e){
                            completionListener.onError(statusCode, error.getLocalizedMessage());
                        }

                    }
                });


        }

    }

}
