/*
 * Plain JUnit checks, with no Robolectric runner, of the value objects' equality and of two
 * filters: Property and Release equals when only one side has a vin, LocationFilter equality by
 * name through a HashSet, and VinFilter on a Lineup with no vin.
 */
package com.client.clearplan.cleardata.objects;

import com.client.clearplan.cleardata.objects.filter.LocationFilter;
import com.client.clearplan.cleardata.objects.filter.VinFilter;
import com.client.clearplan.cleardata.objects.lineup.Lineup;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class ObjectsTest
{
	/**
	 * Two records of the same car, only one with its vin yet: different records either way round.
	 */
	@Test
	public void aRecordWithoutVinDiffersFromOneWithAVin( )
	{
		Property property = new Property( );
		Property propertyWithVin = new Property( );
		propertyWithVin.setVin( "1FTEW1E50JFA00001" );
		// The record without a vin is the receiver here, so its own null vin is the one compared.
		assertFalse( property.equals( propertyWithVin ) );

		Release release = new Release( );
		Release releaseWithVin = new Release( );
		releaseWithVin.setVin( "1FTEW1E50JFA00001" );
		assertFalse( release.equals( releaseWithVin ) );
	}

	@Test
	public void filtersByNameAndAVinFilterSkipsALineupWithoutVin( )
	{
		// The set keeps one entry only if equals and hashCode both agree for the same name.
		assertEquals( 1, new HashSet<>( Arrays.asList( new LocationFilter( "North Lot" ), new LocationFilter( "North Lot" ) ) ).size( ) );
		// A new Lineup has no vin; runFilter has to return false rather than fail on it.
		assertFalse( new VinFilter( "1FTEW1E50JFA00001" ).runFilter( new Lineup( ) ) );
	}
}
