package net.welnetix.core.v2.ui;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.welnetix.AppAcmeholamundwaer8y6h.R;
import net.welnetix.core.v1.commons.util.Utils;
import net.welnetix.core.v2.model.Comentario;
import net.welnetix.core.v2.util.FontUtils;
import net.welnetix.core.v2.util.Util;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ComentariosFragment extends Fragment implements OnClickListener{
	
	
	//Preferencias de usuario
	private SharedPreferences mPreferences;
	
	//Vista principal del Fragment para hacer referencia
	private ViewGroup mLayoutRootNode;
	
	//Ponemos la api key publica para hacer las llamadas al servicio
	private String x_api_key="";
	
	//LinearLayout que contiene la caja de comentarios
	private LinearLayout layoutComments;
	
	private String usuario="";
	private String nombre="";
	//Creamos un arrayList de las clase Comentario
	private ArrayList<Comentario> mComentarios = new ArrayList<Comentario>();

	private EditText mEditComentario,mNickname;
	
	private Button btnComentar;
	
	private LinearLayout layoutComentar;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	            Bundle savedInstanceState) {
		
		View v = inflater.inflate(R.layout.comments_fragment, container, false);
		
		mPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		
		//Mantenemos oculto el teclado al entrar en la pantalla
		getActivity().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		// Read once per view creation; GetComentarios and PostComment send this value in the
		// X-API-KEY header.
		x_api_key= mPreferences.getString("X-API-KEY", "");
		nombre= mPreferences.getString("usuarioRegistro", "");
		
		//Obtener el layout ppal
		mLayoutRootNode = (ViewGroup) v.findViewById(R.id.rootNode);
		layoutComments = (LinearLayout) v.findViewById(R.id.cajaComentarios);
		
		//Editar el comentario
		mEditComentario =  (EditText) v.findViewById(R.id.editTextComentario);
		//Editar el nickname
		mNickname =  (EditText) v.findViewById(R.id.editTextNick);
		//Si disponemos ya de nombre lo ponemos en el Nick
		if(!nombre.equals(""))mNickname.setText(nombre);
		
		btnComentar =  (Button) v.findViewById(R.id.btnComentar);
		btnComentar.setOnClickListener(this);
		
		//Ponemos colores al textview de comentar
		btnComentar.setTextColor(Color.parseColor(Util.getCfg(getActivity()).foregroundHEX));

		
		GradientDrawable normalState = Util.createRoundedStrokeGradientDrawable(getActivity(),
				Util.getCfg(getActivity()).mainColorHEX,
				Util.getCfg(getActivity()).foregroundHEX);
		

		GradientDrawable pressedState = Util.createRoundedStrokeGradientDrawable(getActivity(),
				Util.getCfg(getActivity()).hoverColorHEX,
				Util.getCfg(getActivity()).foregroundHEX);
		

		// Normal and pressed drawables share the foreground stroke colour and differ only in fill,
		// so the press shows as a colour change.
		StateListDrawable stateDrawable = Util.createM4ButtonStateListDrawable(normalState, pressedState);
		btnComentar.setBackgroundDrawable(stateDrawable);
		
		//Llamamos a obtener los comentarios de una notificacion de inicio
		// The list may hold the comments of an earlier view of this fragment; the new view starts
		// empty, so the list does too.
		mComentarios.clear();
		if(Utils.networkAvailable(getActivity())){
			try{
				GetComentarios getComentarios = new GetComentarios();	
				getComentarios.setShowProgressDialog(true);
				// getArguments() must contain "idNotification"; if the arguments are missing the
				// exception is swallowed and no comments load.
				getComentarios.execute("https://comments.example/api/getcommentsofnotification/"
						+ getArguments().getString("idNotification"));
			}catch(Exception e){}
			
		}
        
		//Establecemos el typeface del layout principal segun el tipo de interfaz
		switch (Util.getCfg(getActivity()).tipoInterfaz) {
	        case 1:
	        	FontUtils.setTypeFace(getActivity(), mLayoutRootNode,
	        	FontUtils.Font.ROBOTO_REGULAR, true, false);
			break;
	        case 2:
            	FontUtils.setTypeFace(getActivity(), mLayoutRootNode,
            	FontUtils.Font.ROBOTO_REGULAR, true, false);
	        	break;
	        case 3:
	        	FontUtils.setTypeFace(getActivity(), mLayoutRootNode,
	        	FontUtils.Font.ROBOTO_LIGHT, true, false);
			break;
	        case 4:
            	FontUtils.setTypeFace(getActivity(), mLayoutRootNode,
            	FontUtils.Font.ROBOTO_REGULAR, true, false);
	        	break;
		    } 
		
		return v;
	}
	
	public void insertarComentarios(){
		
		// Each item is wrapped in its own try, so one bad entry (for example a created_at that is
		// not a number) is skipped without stopping the rest.
		for(int i=0;i<mComentarios.size();i++){
			try{
				
				//creamos el layout por cada item de comentario
				//se debe instanciar por cada uno para que salga uno debajo del otro
				View childEspacio = getActivity().getLayoutInflater().inflate(R.layout.list_item_comentario, null);
				childEspacio.setClickable(true);
			
				//Nick del usuario
				TextView nick=(TextView) childEspacio.findViewById(R.id.nickname);
				//Fecha comentario
				TextView date=(TextView) childEspacio.findViewById(R.id.date);
				//Texto del comentario
				TextView comment=(TextView) childEspacio.findViewById(R.id.comment);
				
				nick.setText(mComentarios.get(i).getmNick());
				//Ponemos color de txto el nombre de usuario
				nick.setTextColor(Color.parseColor(Util.getCfg(getActivity()).mainColorHEX));
				
				// created_at must be a numeric string that Long.parseLong accepts; anything else
				// throws and that comment is left out.
				date.setText(Utils.formatTimeString2(Long.parseLong(mComentarios.get(i).getmDate())));
				
				comment.setText(mComentarios.get(i).getmComment());
				
				//insertamos el item
				layoutComments.addView(childEspacio);
				
			} 	catch (Exception e){}
		}
		
	}
	
	//Este método es cuando hacemos clic en comentar
	@Override
	public void onClick(View v) {
		
		if(v==btnComentar){
            // Only a completely empty comment is rejected; whitespace-only text passes this check.
            if (TextUtils.isEmpty(mEditComentario.getText().toString())) {
            	Toast.makeText(getActivity(), R.string.no_deje_el_comentario_vacio, Toast.LENGTH_SHORT).show();
                return;
            	}else{
            		//es proboable que el usuario no disponga de conexion para comentar
            		if(!Utils.networkAvailable(getActivity())){
            			Toast.makeText(getActivity(), R.string.no_dispone_de_conexion_para_poder_comentar, Toast.LENGTH_SHORT).show();
            			return;
            		}else{
            			try{
            				PostComment postear = new PostComment();	
            				postear.execute("https://comments.example/api/addcomment");
            			}catch(Exception e){}
            		}   			
            	}
		}
	}
	
	//obtenemos los comentarios de la api
    public class GetComentarios extends AsyncTask<String, String, String>{

        /**
         * Stored but never read by onPreExecute or onPostExecute, so setting it to true does not
         * show a dialog.
         */
        private boolean showProgressDialog = false;
       
        //1: respuesta correcta, 2: fallo en la respuesta
        int opcionDevuelta=0;

        public boolean isShowProgressDialog() {
            return showProgressDialog;
        }

        public void setShowProgressDialog(boolean showProgressDialog) {
            this.showProgressDialog = showProgressDialog;
        }
        @Override
        protected void onPreExecute() {
			super.onPreExecute();
		}

        @Override
        protected String doInBackground(String... uri) {
            HttpClient httpclient = new DefaultHttpClient();
            HttpGet httpget = new HttpGet(uri[0]);
            //Ponemos la api key en la cabecera
            httpget.setHeader("X-API-KEY", x_api_key);
            HttpResponse response;
            //Comprobación de respuesta para saber que fue bien (200)
            String responseString = null;
            try {
                response = httpclient.execute(httpget);
                StatusLine statusLine = response.getStatusLine();
                if(statusLine.getStatusCode() == HttpStatus.SC_OK){
                	opcionDevuelta=1;
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    response.getEntity().writeTo(out);
                    out.close();
                    //Respuesta del servidor
                    responseString = out.toString();
                } else{
                	//Fallo en la descarga
                	opcionDevuelta=2;
                    //Closes the connection.
                    response.getEntity().getContent().close();
                    // The throw only lands in the catch below, so a non-200 returns null with
                    // opcionDevuelta at 2, and onPostExecute then shows nothing for that case.
                    throw new IOException(statusLine.getReasonPhrase());
                }
            } catch (ClientProtocolException e) {
            } catch (IOException e) {
            }
            return responseString;
        }

        @Override
        protected void onPostExecute(String result) {
        	super.onPostExecute(result);
        	// Only case 1 renders; a failed or thrown request leaves opcionDevuelta at 0 or 2 and
        	// the list stays as it was.
        	switch (opcionDevuelta) {
            case 1:
            	//obtenemos del JSON los comentarios

				try{		
					
					// A null result, from an IOException after the status was read, makes this
					// throw; the catch swallows it and insertarComentarios still runs on whatever
					// mComentarios already holds.
					JSONObject jObject = new JSONObject(result);
						
					JSONArray jArray=jObject.getJSONArray("comments");
					
					// Each parsed comment is appended, so a second GetComentarios without clearing
					// mComentarios first would render earlier comments again.
					for(int i=0;i<jArray.length();i++){
						JSONObject jObj = jArray.getJSONObject(i);
						String idCom=jObj.getString("id");
				  		String nickname=jObj.getString("nickname");
				  		String comment = jObj.getString("comment");
				  		String created_at = jObj.getString("created_at");
				  		Comentario comm = new Comentario();
				  		comm.setmComment(comment);
				  		comm.setmDate(created_at);
				  		comm.setmNick(nickname);
				  		comm.setmId(idCom);
				  		//lo añadimos al arraylist
				  		mComentarios.add(comm);
					}
						
				} 	catch (Exception e){}

				// Called outside the try so that comments parsed before a malformed entry are
				// still shown.
				insertarComentarios();
            	break;
        	}
        
	
        }
    }
    
  //Insertamos el comentario
    public class PostComment extends AsyncTask<String, String, String>{

        private boolean showProgressDialog = false;
       
        //1: comentario creado, 2: error al comentar
        int opcionDevuelta=0;

        public boolean isShowProgressDialog() {
            return showProgressDialog;
        }

        public void setShowProgressDialog(boolean showProgressDialog) {
            this.showProgressDialog = showProgressDialog;
        }
        @Override
        protected void onPreExecute() {
			super.onPreExecute();
		}

        @Override
        protected String doInBackground(String... uri) {
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(uri[0]);
            //Ponemos la api key en la cabecera
            httppost.setHeader("X-API-KEY", x_api_key);
            HttpResponse response;
            String result="";
            try {
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                
                // An empty nick falls back to the localized anonymous string, so the server always
                // receives a nickname.
                if(TextUtils.isEmpty(mNickname.getText().toString())){
                	nameValuePairs.add(new BasicNameValuePair("nickname", getActivity().getResources().getString(R.string.anonimo)));
                }else{
                	nameValuePairs.add(new BasicNameValuePair("nickname", mNickname.getText().toString()));
                }         
                
                nameValuePairs.add(new BasicNameValuePair("comment", mEditComentario.getText().toString()));
                // The notification id comes from the fragment arguments; the same key is used to
                // build the GET URL, so both calls refer to the same notification.
                nameValuePairs.add(new BasicNameValuePair("idNotification", getArguments().getString("idNotification")));
                
                // The form is sent as UTF-8 so accented nicknames and comments reach the server
                // unchanged.
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
                response = httpclient.execute(httppost);
                // The body is read before the status is checked, so the response is consumed on
                // both success and failure.
                result = EntityUtils.toString(response.getEntity());
                StatusLine statusLine = response.getStatusLine();
                //Recogo los valores a devolver
                if(statusLine.getStatusCode() == HttpStatus.SC_CREATED){
                	//Comentario añadido con exito
                	opcionDevuelta=1;
                } else{
                	//Fallo en subida
                	opcionDevuelta=2;
                }
            } catch (ClientProtocolException e) {
            	opcionDevuelta=2;
            } catch (IOException e) {
            	opcionDevuelta=2;
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
        	super.onPostExecute(result);
        	// A request that throws sets opcionDevuelta to 2, so a network failure shows the error
        	// toast. Once the fragment has left its activity there is no screen to update.
        	if (getActivity() == null) return;
        	switch (opcionDevuelta) {
            case 1:
            	Toast.makeText(getActivity(), R.string.comentario_anadido_con_exito, Toast.LENGTH_SHORT).show();
            	//Limpiar todo e insertar los comentarios
            	mEditComentario.setText("");
            	// Views and the list are both cleared before reloading; clearing only one would
            	// duplicate or orphan entries when GetComentarios appends again.
            	layoutComments.removeAllViews();
            	mComentarios.clear();
            	//Llamamos al get de comentarios para que se actualice todo el array y se instancien las vistas
            	if(Utils.networkAvailable(getActivity())){
        			try{
        				GetComentarios getComentarios = new GetComentarios();	
        				getComentarios.setShowProgressDialog(true);
        				getComentarios.execute("https://comments.example/api/getcommentsofnotification/"
        						+ getArguments().getString("idNotification"));
        			}catch(Exception e){}
        			
        		}
            	break;
            case 2:
            	Toast.makeText(getActivity(), R.string.error_al_comentar, Toast.LENGTH_SHORT).show();
            	break;
        	}
        
	
        }
    }
}
