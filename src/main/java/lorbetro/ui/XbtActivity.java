package lorbetro.ui;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import lorbetro.config.XBTConfig;
import lorbetro.dev.pos.fd.hems.HemsConfig;
import lorbetro.log.Log;
import lorbetro.network.CcsSender;
import lorbetro.utils.BankType;
import lorbetro.xbt.XbtService;
import lorbetro.xbt2.R;

public class XbtActivity extends Activity implements OnClickListener
{
	private final String TAG = "XBT_LAUNCHER";
	
    // Intent request codes
    private static final int REQUEST_CONNECT_DEVICE = 1;
    private static final int REQUEST_ENABLE_BT = 2;
    
    private TextView		txtRemoteMac;
    private Button			btnTest;
    private Intent 			bluetoothServiceIntent = null;
    private BluetoothHandler bluetoothHandler = new BluetoothHandler();
    private BluetoothAdapter mBluetoothAdapter = null;
	
    public void TEST()
    {
    	
    }
    
	private void setupBluetoothSetvice()
	{
        XBTConfig.TAX_TYPE = "TAX85";           	// TAX85, TAX33
        XBTConfig.PRINTER_ENCODING = "ISO-8859-13";	// ISO-8859-13 (latvian), US-ASCII (english)
        XBTConfig.TAX_TEMPLATE = "TAX6_3.tax";		// TestTaxi, TAX6, TAX6_3
        XBTConfig.BASE_CURRENCY = "978";           	// 978 - EURO, 840 - USD
        XBTConfig.ALT_CURRENCY = "428";            	// 428 - LVL, 0 - no
        XBTConfig.CURRENCY_RATE = 0.7028f;
        XBTConfig.POS_TERMINAL = 1;               	// 0 - NO, 1 - YES
        XBTConfig.BANK_TYPE = BankType.SEB;		// TEST, NIBA, HANSABANKA, SEB
        XBTConfig.BT_PASSW = "BT_PASSWORD_PLACEHOLDER";
        XBTConfig.CCS_SERVER_IP = "192.168.2.26";
        XBTConfig.CCS_SERVER_PORT = 35000;             // not config
        XBTConfig.MERCHANT_NAME = "Sample Merchant";
        XBTConfig.MERCHANT_ADDRESS = "Example Street 1";
        XBTConfig.IMEI = "000000000000000"; 	// for testing only (do not edit)
        XBTConfig.BT_MAC_ADDRESS = "00:11:22:33:44:55";	// for testing only (do not edit)

        txtRemoteMac.setText(XBTConfig.BT_MAC_ADDRESS);    
        startBluetoothService(); 
        XbtService.setHandler(bluetoothHandler);
	}
	   
	private void startBluetoothService()
	{
		Log.d(TAG, "Starting XBT Service");
        if (!checkBluetoothState())
        {
             return;
        }
        
        //Starting the service.
        if (bluetoothServiceIntent == null)
        {
        	bluetoothServiceIntent = new Intent(this, XbtService.class);
        }
        
        new Thread("Bluetooth Service")
		{
			public void run()
			{
				XbtActivity.this.startService(bluetoothServiceIntent);
    		};
        }.start();
	}
   
	private void stopBluetoothService()
	{
		XbtService.disconnectFromServer();
		if (bluetoothServiceIntent != null)
		{
			stopService(bluetoothServiceIntent);
			bluetoothServiceIntent = null;
		}
	}

	// The Handler that gets information back from the BluetoothService
	private class BluetoothHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg)
	    {
	    	switch (msg.what)
			{
				case 105: // Bluetooth state change
				{
					int state = msg.arg1;
					switch (state)
					{
						case -1: // error
							Log.i("Bluetooth", "Bluetooth State = Error: " + msg.obj);
							txtRemoteMac.setTextColor(Color.RED);
	                    	XbtService.disconnectFromServer();
	                    	break;
						case 0: // none
							Log.i("Bluetooth", "Bluetooth State = None");
							txtRemoteMac.setTextColor(Color.RED);
							break;
						case 1:
							txtRemoteMac.setTextColor(Color.BLUE);
							break;
						case 2:
							txtRemoteMac.setTextColor(Color.YELLOW);
							break;
						case 3: // connected
							Log.i("Bluetooth", "Bluetooth State = Connected");
							txtRemoteMac.setTextColor(Color.CYAN);
							break;
						case 4: // authorized
							Log.i("Bluetooth", "Bluetooth State = Authorized");
							txtRemoteMac.setTextColor(Color.GREEN);
							break;
					}
					break;
				}
					
	            case 1: // show toast message
	            	Toast.makeText(getApplicationContext(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
	                break;
	                
                case 11: // wrong password
                	Toast.makeText(getApplicationContext(), "Wrong Bluetooth password!", Toast.LENGTH_LONG).show();
                	break;
	            
	        	default:
	        		break;
	        }
	    }
	}

    private boolean checkBluetoothState()
    {
    	Log.d(TAG, "Checking Bluetooth state");
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null)
        {
            Toast.makeText(getApplicationContext(), "Bluetooth is not available", Toast.LENGTH_LONG).show();       
            return false;
        }

        if (!mBluetoothAdapter.isEnabled())
        {
        	Log.w(TAG, "BlueTooth is not enabled. Trying to enable BlueTooth...");
            // Send intent to dialog to enable bluetooth
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
            return false;
        }

        Log.d(TAG, "Bluetooth OK");
        return true;
    }
    
    /** Called when the activity is first created. */
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
		setRequestedOrientation(XBTConfig.screenOrientation);
        setContentView(R.layout.main);
        
        txtRemoteMac = (TextView)findViewById(R.id.txt_remote_mac);
        btnTest = (Button)findViewById(R.id.btn_cmd_1);
        btnTest.setOnClickListener(this);
        
        ((Button)findViewById(R.id.btn_cmd_2)).setOnClickListener(this);
        ((Button)findViewById(R.id.btn_cmd_3)).setOnClickListener(this);
        ((Button)findViewById(R.id.btn_cmd_4)).setOnClickListener(this);
        ((Button)findViewById(R.id.btn_cmd_5)).setOnClickListener(this);
       
        ((Button)findViewById(R.id.btn_cmd_6)).setOnClickListener(this);
        ((Button)findViewById(R.id.btn_cmd_7)).setOnClickListener(this);
        ((Button)findViewById(R.id.btn_cmd_8)).setOnClickListener(this);
        ((Button)findViewById(R.id.btn_cmd_9)).setOnClickListener(this);
        ((Button)findViewById(R.id.btn_cmd_10)).setOnClickListener(this);
        
        ((Button)findViewById(R.id.btn_cmd_11)).setOnClickListener(this);
        ((Button)findViewById(R.id.btn_cmd_12)).setOnClickListener(this);
        ((Button)findViewById(R.id.btn_cmd_13)).setOnClickListener(this);
        ((Button)findViewById(R.id.btn_cmd_gta)).setOnClickListener(this);
        
        setupBluetoothSetvice();
    }

    protected void onDestroy()
    {
        Log.d(TAG, "onDestroy()");
        stopBluetoothService();
        CcsSender.disconnect();
        super.onDestroy();
        finish();
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_ENABLE_BT && resultCode == RESULT_OK)
		{
			startBluetoothService();
		}
	}

	@Override
	public void onBackPressed()
	{
    	Log.d(TAG, "onBackPressed()");
    	
		if (HemsConfig.hasBankConnection())
		{
			Toast.makeText(getApplicationContext(), "Terminal is busy!", Toast.LENGTH_SHORT).show();
			return;
		}

		HemsConfig.BANK_DEST_IND = 0;
		HemsConfig.ECR_DEST_IND = 0;
		finish();
	}
	
    @Override
	public void onClick(View v)
	{
		v.getId();
	}

    public void sessionExpiredNotification()
    {
    	
    }
    
    public void sendBatchToCQ()
    {

    }

    public void fullPaycheckReceived()
    {
    	
    }
    
	public void wrongPassword()
	{
	    // Send a message to show a notification to driver.
        if (bluetoothHandler != null)
			bluetoothHandler.obtainMessage(11).sendToTarget();

        XbtService.disconnectFromServer();
        stopBluetoothService();
	}
}
