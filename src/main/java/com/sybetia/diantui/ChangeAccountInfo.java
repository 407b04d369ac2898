/*
 * Shows the account's nickname, category and age or degree from the "info" preferences and lets
 * the user change them and the head picture. Tapping the head picture row opens a ChooseDialog;
 * the camera or gallery result goes to MyCircleCrop, and the cropped bytes are uploaded on a
 * background thread whose outcome reaches handler as what 0, 1 or 10. Category and age changes
 * come in through the static type and index fields, which onResume reads and passes to
 * pushCategoryInfo or pushAgeInfo. Those methods write the new value to preferences and Params
 * only when the server answers status "1", and send the user to ToLogActivity on "10".
 */
package com.sybetia.diantui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class ChangeAccountInfo extends AppCompatActivity implements View.OnClickListener{
    ImageView headpic;
    TextView nickname_attr,category_attr,age_attr;

    Intent intent;

    ChooseDialog dialog;
    /**
     * Request codes matched in onActivityResult: the camera (1) and gallery (2) results both lead
     * to a crop request (3), whose result carries the bytes to upload.
     */
    final int PHOTO_REQUEST_SHOOT=1,PHOTO_REQUEST_PHOTOGRAPH=2,PHOTO_REQUEST_CUT=3;

    /**
     * tempFile is the camera's output file, created each time shoot is chosen; the two folders are
     * created in onCreate so the camera has a place to write it.
     */
    File tempFile=null,DianTui,DianTui_headpic;
    Uri imgUrl=null;
    int isTempFileEmpty=1;
    /**
     * Static, so values set elsewhere are still there when this activity resumes. index -1 means
     * no pending change; otherwise type 0 selects a category change and any other type selects an
     * age or degree change.
     */
    public static int type=-1;
    public static int index=-1;
    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;

    /**
     * Last status string from the server. Only "1" (success) and "10" (login expired) are acted
     * on; any other value, including "0", takes the failure branch.
     */
    String status="0";
    NetworkUtils network;

    ProgressDialog progressDialog;

    /**
     * Runs on the thread that created the activity, so the upload thread reports here rather than
     * touching views itself: what 0 is failure, 1 is success with the uploaded bytes in obj, and
     * 10 is an expired login.
     */
    Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 0:
                    progressDialog.dismiss();
                    Toast.makeText(ChangeAccountInfo.this,getText(R.string.error_operation).toString(),Toast.LENGTH_LONG).show();
                    break;
                case 1:
                    progressDialog.dismiss();
                    // Decodes the same bytes that were uploaded, so the shown picture matches what
                    // the server accepted. The bytes are then written over the local file that
                    // onResume loads.
                    byte[] headpic_bytes=(byte[])msg.obj;
                    Bitmap bitmap=BitmapFactory.decodeByteArray(headpic_bytes,0,headpic_bytes.length);
                    Toast.makeText(ChangeAccountInfo.this,getText(R.string.success_operation).toString(),Toast.LENGTH_LONG).show();
                    headpic.setImageBitmap(bitmap);
                    saveBitmapToPhone(headpic_bytes);
                    Params.headpic_need_update=1;
                    break;
                case 10:
                    progressDialog.dismiss();
                    Toast.makeText(ChangeAccountInfo.this,getText(R.string.log_expired).toString(),Toast.LENGTH_LONG).show();
                    // Goes to the login screen and finishes this one, so the user does not come
                    // back to a screen with an expired login.
                    Intent intent=new Intent(ChangeAccountInfo.this,ToLogActivity.class);
                    startActivity(intent);
                    finish();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_account_layout);

        sharedPreferences=getSharedPreferences("info",MODE_PRIVATE);
        editor=sharedPreferences.edit();

        DianTui=new File(File.separator+Environment.getExternalStorageDirectory()+File.separator
                +"diantui"+File.separator);
        DianTui_headpic=new File(File.separator+Environment.getExternalStorageDirectory()+File.separator
                +"diantui"+File.separator+"head_pic"+File.separator);

        // mkdirs also creates missing parents, so creating diantui first is not strictly required
        // for head_pic.
        CreateFile(DianTui);
        CreateFile(DianTui_headpic);

        network=new NetworkUtils(this);

        // The status bar tint is only applied from KitKat on.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT){
            SystemBarTintManager tintManager=new SystemBarTintManager(this);
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setStatusBarTintResource(R.color.black);
        }

        LinearLayout info_wrapper=(LinearLayout)findViewById(R.id.info_wrapper);
        RelativeLayout headpic_wrapper=(RelativeLayout)findViewById(R.id.headpic_wrapper),
                nickname_wrapper=(RelativeLayout)findViewById(R.id.nickname_wrapper),
                category_wrapper=(RelativeLayout)findViewById(R.id.category_wrapper),
                age_wrapper=(RelativeLayout)findViewById(R.id.age_wrapper);

        nickname_attr=(TextView)findViewById(R.id.nickname_attr);
        category_attr=(TextView)findViewById(R.id.category_attr);
        age_attr=(TextView)findViewById(R.id.age_attr);
        headpic=(ImageView)findViewById(R.id.headpic);

        headpic_wrapper.setOnClickListener(this);
        nickname_wrapper.setOnClickListener(this);
        age_wrapper.setOnClickListener(this);
        category_wrapper.setOnClickListener(this);

        Toolbar toolbar=(Toolbar)findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.back));
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Pixel sizes scale with Params.scale; for example, with a scale of 0.5 the picture is 117
        // by 117 px, the row padding is 32 px and the picture's right margin is 24 px.
        info_wrapper.setPadding((int)(64.0f*Params.scale),0,0,0);
        RelativeLayout.LayoutParams headpic_layoutParams=new RelativeLayout.LayoutParams(
                (int)(234.0f*Params.scale),
                (int)(234.0f*Params.scale));

        // Places the picture to the left of the view with id to_1.
        headpic_layoutParams.addRule(RelativeLayout.LEFT_OF,R.id.to_1);
        headpic_layoutParams.setMargins(0,0,(int)(48.0f*Params.scale),0);
        headpic.setLayoutParams(headpic_layoutParams);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i("what",Params.user_identity+"-->changeinfo user identity");
        // Preferences are read again on every resume, so values saved by the edit screens are
        // shown on return.
        sharedPreferences=getSharedPreferences("info",MODE_PRIVATE);

        // The stored category index picks the label from the identity array, defaulting to entry
        // 0.
        category_attr.setText(getResources().getStringArray(R.array.identity)[sharedPreferences.getInt("category",0)]);

        // Identities 0 and 1 use the student detail list and 2 or above use the non-student list,
        // so the same stored "age" index means a different label in each group.
        if(Params.user_identity<2)
            age_attr.setText(getResources().getStringArray(R.array.stu_detail)[sharedPreferences.getInt("age",0)]);
        else
            age_attr.setText(getResources().getStringArray(R.array.non_stu_detail)[sharedPreferences.getInt("age",0)]);

        nickname_attr.setText(sharedPreferences.getString("username",getText(R.string.app_name).toString()));

        // A pending change is pushed only when the network is up. Otherwise index stays set, and
        // the next resume tries again after the toast.
        if(index!=-1){
            if(network.isNetworkAvailable()){
                if(type==0){
                    pushCategoryInfo(index);
                    // The label is read back from preferences after the push, so a failed push
                    // leaves the old label showing.
                    category_attr.setText(getResources().getStringArray(R.array.identity)
                            [sharedPreferences.getInt("category", 0)]);
                }
                else {
                    if(Params.user_identity<2){
                        //stu
                        pushAgeInfo(index,true);
                        age_attr.setText(getResources().getStringArray(R.array.stu_detail)
                                [sharedPreferences.getInt("age", 0)]);
                    }
                    else {
                        //non stu
                        pushAgeInfo(index,false);
                        age_attr.setText(getResources().getStringArray(R.array.non_stu_detail)
                                [sharedPreferences.getInt("age",0)]);
                    }
                }
                // Cleared so the same change is not submitted again on the next resume.
                index=-1;
            }
            else
                Toast.makeText(this,getText(R.string.network_unconnected),Toast.LENGTH_LONG).show();

        }

        // Falls back to the bundled big_headpic image when no picture has been saved locally yet.
        if(new File(Params.headpic_address).exists())
            headpic.setImageBitmap(BitmapFactory.decodeFile(Params.headpic_address));
        else
            headpic.setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.big_headpic));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode){
            // The camera was told to write into tempFile, so the crop screen is given that file's
            // Uri rather than anything from data.
            case PHOTO_REQUEST_SHOOT:
                if(resultCode==RESULT_OK){
                    startZoom(Uri.fromFile(tempFile));
                    imgUrl=Uri.fromFile(tempFile);
                }
                break;
            // A gallery pick returns the chosen image's Uri in data; a null data, as when the user
            // backs out, skips cropping.
            case PHOTO_REQUEST_PHOTOGRAPH:
                if(data!=null){
                    startZoom(data.getData());
                    imgUrl=data.getData();
                }
                break;
            case PHOTO_REQUEST_CUT:
                // The crop screen returns the image as a byte array extra "crop_pic". These raw
                // bytes are the whole upload body.
                if (data != null) {
                    // Reset before the thread starts, so an exception inside it leaves "0" and
                    // ends in the failure message.
                    status="0";
                    final byte[] headpic_byte = data.getByteArrayExtra("crop_pic");

                    if(new NetworkUtils(this).isNetworkAvailable()){
                        progressDialog=new ProgressDialog(this);
                        progressDialog.setMessage(getText(R.string.handle_and_wait));
                        progressDialog.show();

                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                String url="http://203.0.113.1/diantui/index.php?s=/Home/User/updatepicture";

                                try{
                                    URL urlConnect=new URL(url);
                                    HttpURLConnection conn=(HttpURLConnection)urlConnect.openConnection();
                                    conn.setRequestMethod("POST");

                                    conn.setDoInput(true);
                                    conn.setDoOutput(true);
                                    conn.setUseCaches(false);
                                    // Only the connect step has a timeout (3000 ms); reading the
                                    // reply has none set here.
                                    conn.setConnectTimeout(3000);

                                    // Credentials travel as request headers, because the body
                                    // holds nothing but the image bytes.
                                    conn.setRequestProperty("signature", Params.signature);
                                    conn.setRequestProperty("phone",Params.user_phonenum);
                                    conn.setRequestProperty("token",Params.token);

                                    //进行图片上传
                                    DataOutputStream dos=new DataOutputStream(conn.getOutputStream());
                                    dos.write(headpic_byte);
                                    //刷新缓冲区
                                    dos.flush();

                                    dos.close();
                                    InputStream is=conn.getInputStream();
                                    String result= HttpUtils.readInputStream(is);
                                    is.close();
                                    conn.disconnect();
                                    JSONObject jsonObject=new JSONObject(result);
                                    // The reply is JSON whose "status" field decides which message
                                    // is sent.
                                    status=jsonObject.get("status").toString();
                                }
                                catch (Exception exception){
                                    exception.printStackTrace();
                                }
                                finally {
                                    // Running in finally means exactly one message reaches handler
                                    // whether the request succeeded or threw. That message is what
                                    // dismisses the progress dialog.
                                    Message message;
                                    if(status.equals("1")){
                                        message=handler.obtainMessage();
                                        message.what=1;
                                        message.obj=headpic_byte;
                                    }
                                    else if(status.equals("10")){
                                        message=handler.obtainMessage();
                                        message.what=10;
                                    }
                                    else{
                                        message=handler.obtainMessage();
                                        message.what=0;
                                    }
                                    handler.sendMessage(message);
                                }
                            }
                        }).start();
                    }
                    else
                        Toast.makeText(this,getText(R.string.network_unconnected),Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    /**
     * 裁剪图片方法实现
     */
    private void startZoom(Uri uri) {
        // The source image Uri is passed under the "data" extra, and the crop result comes back
        // under PHOTO_REQUEST_CUT.
        Intent intent=new Intent(this,MyCircleCrop.class);
        intent.putExtra("data",uri);
        startActivityForResult(intent,PHOTO_REQUEST_CUT);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.headpic_wrapper:
                // A new dialog is built on each tap. The listener dismisses it before launching
                // the camera or gallery, so it is not left open behind them.
                dialog=new ChooseDialog(ChangeAccountInfo.this, R.layout.popup_dialog_layout, new ChooseDialog.ChooseDialogListener() {
                    @Override
                    public void onClick(View v) {
                        switch (v.getId()){
                            case R.id.shoot:
                                Intent intent_for_shoot=new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                // Each shot gets a new time-stamped file in the head_pic folder,
                                // so earlier shots are not overwritten.
                                tempFile=new File(File.separator+Environment.getExternalStorageDirectory()+File.separator
                                        +"diantui"+File.separator+"head_pic"+File.separator,getPhotoFileName());
                                isTempFileEmpty=0;
                                intent_for_shoot.putExtra(MediaStore.EXTRA_OUTPUT,Uri.fromFile(tempFile));
                                dialog.dismiss();
                                startActivityForResult(intent_for_shoot, PHOTO_REQUEST_SHOOT);
                                break;
                            case R.id.photograph:
                                Intent intent_for_photograph = new Intent(Intent.ACTION_GET_CONTENT);
                                intent_for_photograph.setType("image/*");
                                dialog.dismiss();
                                startActivityForResult(intent_for_photograph, PHOTO_REQUEST_PHOTOGRAPH);
                                break;
                            case R.id.cancel:
                                dialog.dismiss();
                                break;
                        }
                    }
                });
                DialogStandardSetting(dialog);
                break;
            case R.id.nickname_wrapper:
                intent=new Intent(ChangeAccountInfo.this,UpdateNickname.class);
                startActivity(intent);
                break;
            case R.id.category_wrapper:
                intent=new Intent(ChangeAccountInfo.this,UpdateCategory.class);
                // The edit screens receive the currently stored index, defaulting to 0.
                intent.putExtra("category",sharedPreferences.getInt("category", 0));
                startActivity(intent);
                break;
            case R.id.age_wrapper:
                intent=new Intent(ChangeAccountInfo.this,UpdateAge.class);
                intent.putExtra("age",sharedPreferences.getInt("age", 0));
                startActivity(intent);
                break;
        }
    }
    private String getPhotoFileName(){
        Date date=new Date(System.currentTimeMillis());
        // The quoted IMG is literal text, giving names of the form IMG_yyyyMMdd_HHmmss.PNG, with
        // the time to the second.
        SimpleDateFormat dateFormat=new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss");
        return dateFormat.format(date)+".PNG";
    }

    /**
     * Creates the folder and any missing parents if absent; errors are only logged.
     */
    private void CreateFile(File filename){
        try
        {
            if(!filename.exists())
                filename.mkdirs();
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }//创建文件夹

    /**
     * With both cancel options off, the dialog closes only through the listener's buttons. The
     * gravity is set after show, once the window is in use.
     */
    private void DialogStandardSetting(ChooseDialog dialog){
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
        dialog.getWindow().setGravity(Gravity.BOTTOM);
    }

    /**
     * Does nothing if the chosen category equals the current Params.user_identity.
     */
    private void pushCategoryInfo(int cur_choosed){
        if(Params.user_identity!=cur_choosed){
            // -1 means the current detail value is not known in memory, so the stored "age" index
            // is used.
            if(Params.detail_info==-1)
                Params.detail_info=sharedPreferences.getInt("age",0);

            // pushAgeInfo 只提交改变了的值，而另一类别在服务器上还没有这项信息
            int detail=Params.detail_info;
            // Setting -1 makes pushAgeInfo's unchanged check fail, so the detail is sent even
            // though its value is the same. For example, with detail 3, pushAgeInfo(3, ...) sees
            // -1 != 3 and submits it.
            Params.detail_info=-1;
            // The detail goes to the endpoint of the group being switched to: student to
            // non-student sends age, and the reverse sends degree. A switch within one group sends
            // nothing.
            if(Params.user_identity<2&&cur_choosed>1)
                pushAgeInfo(detail,false);
            else if(Params.user_identity>1&&cur_choosed<2)
                pushAgeInfo(detail,true);
            // Restores the value whether or not that push succeeded.
            Params.detail_info=detail;

            // The server value is the index plus one, so category index 0 is sent as isstudent=1.
            String params="&token="+Params.token+
                    "&signature="+Params.signature+
                    "&phone="+Params.user_phonenum+
                    "&isstudent="+(cur_choosed+1);
            String url="http://203.0.113.1/diantui/index.php?s=/Home/User/updateisstudent";
            JSONObject jsonObject=network.networkPostRequest(params,url);
            try{
                status = jsonObject.get("status").toString();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The preference, the in-memory identity and the toast change only on status "1".
                if (status.equals("1")) {
                    editor.putInt("category",cur_choosed);
                    editor.apply();
                    Params.user_identity=cur_choosed;
                    Toast.makeText(getApplicationContext(), getText(R.string.success_submit), Toast.LENGTH_LONG).show();

                    while (sharedPreferences.getInt("category", -1) != cur_choosed) {}
                }
                else if(status.equals("10")){
                    Toast.makeText(this,getText(R.string.log_expired).toString(),Toast.LENGTH_LONG).show();
                    Intent intent=new Intent(this,ToLogActivity.class);
                    startActivity(intent);
                    finish();
                }
                else
                    Toast.makeText(getApplicationContext(), getText(R.string.fail_submit), Toast.LENGTH_LONG).show();
                // Reset so the next request starts from the failure value.
                status="0";
            }
        }
    }

    /**
     * Skips the request when the index equals Params.detail_info. The student flag picks between
     * the degree and age endpoints, and either sends the index plus one, so index 2 goes out as 3.
     */
    private void pushAgeInfo(int cur_choosed,boolean isStudent){
        if(Params.detail_info!=cur_choosed){
            String params,url;
            if(isStudent){
                url="http://203.0.113.1/diantui/index.php?s=/Home/User/updatedegree";
                params = "&token=" + Params.token +
                        "&signature=" + Params.signature +
                        "&phone=" + Params.user_phonenum +
                        "&studentdegree=" + (cur_choosed + 1);
            }
            else{
                url="http://203.0.113.1/diantui/index.php?s=/Home/User/updateage";
                params = "&token=" + Params.token +
                        "&signature=" + Params.signature +
                        "&phone=" + Params.user_phonenum +
                        "&age=" + (cur_choosed + 1);
            }

            try{
                // An exception from the request or from reading the reply is only logged, and the
                // finally block then decides from whatever status holds.
                status = network.networkPostRequest(params, url).get("status").toString();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (status.equals("1")) {
                    editor.putInt("age",cur_choosed);
                    editor.apply();
                    Toast.makeText(getApplicationContext(), getText(R.string.success_submit), Toast.LENGTH_LONG).show();
                    // Recording the value here makes a repeat call with the same index do nothing.
                    Params.detail_info=cur_choosed;

                    while (sharedPreferences.getInt("age", -1) != cur_choosed) {}
                    status="0";
                }
                else if(status.equals("10")){
                    Toast.makeText(this,getText(R.string.log_expired).toString(),Toast.LENGTH_LONG).show();
                    Intent intent=new Intent(this,ToLogActivity.class);
                    startActivity(intent);
                    finish();
                }
                else
                    Toast.makeText(getApplicationContext(), getText(R.string.fail_submit), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Writes the bytes unchanged over the file at Params.headpic_address, the file onResume loads.
     * Errors are only logged.
     */
    private void saveBitmapToPhone(byte[] headpic_byte){//传进来的参数是bytes
        File new_headpic=new File(Params.headpic_address);
        try{
            FileOutputStream fileOutputStream=new FileOutputStream(new_headpic);
            fileOutputStream.write(headpic_byte);
            fileOutputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
