/*
 * A pedometer service that first lets the base class update its database and then pushes pedometer
 * records to the server through the shared REST helper; it reports its own class as the explicit
 * class.
 */
package com.sap.felizdecathlon.main;

import com.sap.feliz.framework.auth.MobileAuthenticationHelper;
import com.sap.feliz.framework.data.rest.RESTObjectHelper;
import com.sap.feliz.framework.pedometer.PedometerService;

public class DecathlonPedometerService extends PedometerService{
	

	protected void updateDB()
	{
		super.updateDB();
		
		RESTObjectHelper helper =  RESTObjectHelper.getInstance(
				this, 
				MobileAuthenticationHelper.getInstance(this));
		helper.syncPedometerRecords(false);
	}

	protected Class<?> getExplicitClass()
	{
		return DecathlonPedometerService.class;
		
	}
}
