/*
 * Prepares local data while the splash layout is shown, then opens MainActivity after two seconds.
 * onCreate shows the package version and opens the SQLite database under the smart_hn folder on
 * external storage through initDB. It rebuilds that database when its stored version is not 1 or
 * cannot be read, and loads the last saved city name. It then copies the thematic configuration
 * file, parses render styles from the bundled render.xml asset into MainActivity.mapThematicDatas,
 * and warns when no network is available. StaticVar.sqldb is the shared database handle that these
 * steps leave open for later screens.
 */
package com.welriza;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.welriza.thematic.ThematicAttribute;
import com.welriza.util.DBUtils;
import com.welriza.util.NetWork;
import com.welriza.util.StaticVar;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 程序启动页面
 * 
 */
public class SplashScreen extends Activity {

    /**
     * Runs every start-up step on the main thread, in order: version label, database, saved city,
     * thematic files and styles, network warning. Only then does it schedule the switch to
     * MainActivity. An IOException from initDB or initThematicFile skips the remaining steps, but
     * the delayed switch is still scheduled because it sits after the catch.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Asks for a 32-bit window format with dithering before the layout is inflated, so the
        // splash image is drawn with the fuller colour depth.
        getWindow().setFormat(PixelFormat.RGBA_8888);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
        setContentView(R.layout.splash_activity);
        PackageManager pm = getPackageManager();
        // If the package name is not found, the stack trace is printed and the TextView keeps
        // whatever text the layout gives it.
        try {
            // 显示版本号，应用程序的包名
            PackageInfo pi = pm.getPackageInfo("com.welriza", 0);
            TextView ver = (TextView) findViewById(R.id.versionNumber);
            ver.setText("Version " + pi.versionName);
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }
        try {
            initDB();
            try {
                // Reads only the first column of the first row of the version table. A missing
                // table or other query failure falls to the catch below.
                Cursor cursor = StaticVar.sqldb.query("version", null, null,
                        null, null, null, null);
                // 数据库版本不为1时，删除本地数据后重新复制数据库
                if (cursor.moveToNext()) {
                    int version = cursor.getInt(0);
                    // For example, a stored version of 2 closes the handle, passes both the
                    // databases and data folders to DBUtils.DeleteFile, and calls initDB again.
                    // The handle is closed first so the file is no longer in use while its folder
                    // is passed for deletion.
                    if (version != 1) {
                        StaticVar.sqldb.close();
                        File file = new File(Environment
                                .getExternalStorageDirectory().getPath()
                                + "/"
                                + "smart_hn"
                                + "/databases/");
                        DBUtils.DeleteFile(file);
                        file = new File(Environment.getExternalStorageDirectory()
                                .getPath()
                                + "/"
                                + "smart_hn"
                                + "/data/");
                        DBUtils.DeleteFile(file);
                        // Replaces StaticVar.sqldb with a newly opened handle, so nothing may keep
                        // a reference to the closed one.
                        initDB();
                    }
                }
                cursor.close();
            } catch (Exception err) {
                // Any failure while reading the version, such as a missing table, passes only the
                // databases folder to DBUtils.DeleteFile, not the data folder, and then reopens
                // through initDB.
                StaticVar.sqldb.close();
                File file = new File(Environment.getExternalStorageDirectory()
                        .getPath()
                        + "/"
                        + "smart_hn"
                        + "/databases/");
                DBUtils.DeleteFile(file);
                initDB();
            }
            
            try {
                // The first column of the first city_name row becomes StaticVar.CITYNAME. Any
                // exception is ignored, so CITYNAME keeps its earlier value when the table is
                // empty or absent.
                Cursor cursorCity = StaticVar.sqldb.query("city_name", null,
                        null, null, null, null, null);
                // 读取上一次保存的城市
                if (cursorCity.moveToNext()) {
                    StaticVar.CITYNAME = cursorCity.getString(0);
                }
                cursorCity.close();
            } catch (Exception err) {
               
            }
            
            // The copied thematic file goes to the data folder. The render styles below are read
            // from the asset render.xml, not from that copy.
            initThematicFile();
            initThematicDatas();
            
            // Only shows a toast; start-up continues without a network.
            checkNetWork();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The Handler is created on the main thread, so the Runnable runs there about 2000 ms
        // later. Calling finish removes the splash from the back stack, so pressing back in
        // MainActivity does not return here.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                try {
                    Intent mainIntent = new Intent(SplashScreen.this,
                            MainActivity.class);
                    SplashScreen.this.startActivity(mainIntent);
                    SplashScreen.this.finish();
                } catch (Exception e) {
                }
            }
        }, 2000);

    }

    /** 复制文件到本地，并生成数据库实例 */
    private void initDB() throws IOException {
        // Must run before any use of StaticVar.sqldb. openOrCreateDatabase creates an empty
        // database if the file is still absent after the copy step.
        String path = Environment.getExternalStorageDirectory().getPath() + "/"
                + "smart_hn" + "/databases/";
        DBUtils.CopyAndLoadDB(path, StaticVar.dbfilename, getResources());
        StaticVar.sqldb = SQLiteDatabase.openOrCreateDatabase(path
                + StaticVar.dbfilename, null);
    }

    /** 复制文件到本地，专题图配置文件 */
    private void initThematicFile() throws IOException {
        // Uses the same smart_hn root as initDB but the data subfolder, which onCreate clears when
        // the database version is not 1.
        String path = Environment.getExternalStorageDirectory().getPath() + "/"
                + "smart_hn" + "/data/";
        DBUtils.CopyThematicFile(path, StaticVar.thematic_filename, getResources());
    }

    /**
     * 检查网络连接
     */
    private void checkNetWork() {
        // Only a warning: the caller goes on whether or not a network is available.
        if (!NetWork.isNetworkAvailable(this)) {
            Toast.makeText(this, "无网络连接！", Toast.LENGTH_LONG).show();
        }
    }
    
    //专题图渲染配置
    public void initThematicDatas() {
        try {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            try (InputStream in = getResources().getAssets().open("render.xml")) {
                Element root = builder.parse(in).getDocumentElement();
                
                NodeList list = root.getElementsByTagName("thematic");
                for (int i = 0; i < list.getLength(); i++) {
                    ThematicAttribute thematicAttribute = new ThematicAttribute();
                    Node thematic = list.item(i);
                    NamedNodeMap attributes = thematic.getAttributes();
                    thematicAttribute.field = attributes.getNamedItem("field").getNodeValue();
                    thematicAttribute.url = attributes.getNamedItem("url").getNodeValue();
                    thematicAttribute.unit = attributes.getNamedItem("unit").getNodeValue();
                    thematicAttribute.source = attributes.getNamedItem("source").getNodeValue();
                    thematicAttribute.fieldLable = attributes.getNamedItem("fieldlable").getNodeValue();
                    thematicAttribute.type = attributes.getNamedItem("type").getNodeValue();
                    
                    Element item = (Element) thematic;
                    NodeList colors = item.getElementsByTagName("colors");
                    colors = ((Element) colors.item(0)).getElementsByTagName("color");
                    NodeList values = item.getElementsByTagName("values");
                    values = ((Element) values.item(0)).getElementsByTagName("value");
                    NodeList lables = item.getElementsByTagName("lables");
                    lables = ((Element) lables.item(0)).getElementsByTagName("lable");
                    // Array sizes come from each list, but the loop runs over the colors count.
                    // Values and lables therefore need at least as many entries as colors, and any
                    // extra entries stay null or zero.
                    int[] iColors = new int[colors.getLength()];
                    double[] dValues = new double[values.getLength()];
                    String[] strLables = new String[lables.getLength()];
                    
                    for (int j = 0; j < colors.getLength(); j++) {
                        strLables[j] = lables.item(j).getTextContent();
                        dValues[j] = Double.parseDouble(values.item(j).getTextContent());
                        // For point layers the colour text is a drawable name looked up as a
                        // resource id; getIdentifier returns 0 when no drawable has that name.
                        if (thematicAttribute.type.equals("point")) {
                            iColors[j] = getResources().getIdentifier("com.welriza:drawable/" + colors.item(j).getTextContent(), null, null);
                        } else {
                            // Other layer types store hex text as a number, for example "00FF00"
                            // gives 65280. Text above 7FFFFFFF, such as an eight-digit value with
                            // alpha FF, exceeds int and throws NumberFormatException, which
                            // reaches the catch below.
                            iColors[j] = Integer.parseInt(colors.item(j).getTextContent(), 16);
                        }
                    }
                    thematicAttribute.color = iColors;
                    thematicAttribute.lable = strLables;
                    thematicAttribute.value = dValues;
                    // Keyed by the fieldlable attribute, so a later thematic element with the same
                    // label replaces the earlier one.
                    MainActivity.mapThematicDatas.put(thematicAttribute.fieldLable,thematicAttribute);
                }
                
            } catch (Exception e) {
                // Catches parse, missing-element and number errors from the asset. The outer catch
                // covers failure to create the parser.
                Toast.makeText(this, "解析专题图配置文件出错！", Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            Toast.makeText(this, "解析专题图配置文件出错！", Toast.LENGTH_LONG).show();
        }
    }
}
