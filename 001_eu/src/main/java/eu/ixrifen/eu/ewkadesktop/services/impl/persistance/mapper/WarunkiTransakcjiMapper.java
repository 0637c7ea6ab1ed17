/*
 * Copies the transaction-conditions and order-details parts of an invoice between the stored
 * FakturaDb record and the XML-bound Fa tree, in both directions. The write methods build Fa nodes
 * from the record and attach a node only after finding something to put in it. The read methods
 * clear each stored collection and refill it from the XML. Transports are kept as one XML text per
 * transport, converted by the shared codec. When no such text exists, a bare transport is rebuilt
 * from the stored cargo description.
 */
package eu.ixrifen.eu.ewkadesktop.services.impl.persistance.mapper;

import static eu.ixrifen.eu.ewkadesktop.services.impl.persistance.mapper.MapperCommons.hasText;
import static eu.ixrifen.eu.ewkadesktop.services.impl.persistance.mapper.MapperCommons.isFlag1;
import static eu.ixrifen.eu.ewkadesktop.services.impl.persistance.mapper.MapperCommons.parseEnum;
import static eu.ixrifen.eu.ewkadesktop.services.impl.persistance.mapper.MapperCommons.toLocalDate;
import static eu.ixrifen.eu.ewkadesktop.services.impl.persistance.mapper.MapperCommons.toXmlDate;

import eu.ixrifen.eu.ewkadesktop.model.fa3.Faktura.Fa;
import eu.ixrifen.eu.ewkadesktop.model.fa3.TGTU;
import eu.ixrifen.eu.ewkadesktop.model.fa3.TOznaczenieProceduryZ;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaDb;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaUmowaRef;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaZamowienie;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaZamowienieRef;
import eu.ixrifen.eu.ewkadesktop.persistance.model.FakturaZamowienieWiersz;

public final class WarunkiTransakcjiMapper {

	/**
	 * Converts one Transport to and from XML text; the read path marshals transports and the write
	 * path unmarshals them.
	 */
	private final MapperXmlCodec codec;

	public WarunkiTransakcjiMapper(MapperXmlCodec codec) {
		this.codec = codec;
	}

	/**
	 * The order and contract reference lists are iterated without a null check, so they must be
	 * non-null. The batch-number and transport lists are null-checked.
	 */
	public void writeWarunkiTransakcji(Fa fa, FakturaDb db) {
		Fa.WarunkiTransakcji wt = new Fa.WarunkiTransakcji();
		// Set by every subsection that adds data; WarunkiTransakcji is attached to fa only when
		// this is true, so an invoice with no conditions gets no empty element.
		boolean hasWT = false;

		// Zamowienia
		for (FakturaZamowienieRef ref : db.getZamowieniaRef()) {
			if (ref == null) {
				continue;
			}
			// A reference with neither a number nor a date is dropped. One with only a date still
			// yields a Zamowienia entry that has no number.
			if (!hasText(ref.getNumerZamowienia()) && ref.getDataZamowienia() == null) {
				continue;
			}
			Fa.WarunkiTransakcji.Zamowienia zam = new Fa.WarunkiTransakcji.Zamowienia();
			if (ref.getDataZamowienia() != null) {
				zam.setDataZamowienia(toXmlDate(ref.getDataZamowienia()));
			}
			if (hasText(ref.getNumerZamowienia())) {
				zam.setNrZamowienia(ref.getNumerZamowienia());
			}
			wt.getZamowienias().add(zam);
			hasWT = true;
		}

		// Umowy
		for (FakturaUmowaRef ref : db.getUmowyRef()) {
			if (ref == null) {
				continue;
			}
			if (!hasText(ref.getNrUmowy()) && ref.getDataUmowy() == null) {
				continue;
			}
			Fa.WarunkiTransakcji.Umowy umowa = new Fa.WarunkiTransakcji.Umowy();
			if (ref.getDataUmowy() != null) {
				umowa.setDataUmowy(toXmlDate(ref.getDataUmowy()));
			}
			if (hasText(ref.getNrUmowy())) {
				umowa.setNrUmowy(ref.getNrUmowy());
			}
			wt.getUmowies().add(umowa);
			hasWT = true;
		}

		// NrPartiiTowaru
		if (db.getNryPartiiTowaru() != null) {
			for (String nrPartii : db.getNryPartiiTowaru()) {
				if (hasText(nrPartii)) {
					wt.getNrPartiiTowarus().add(nrPartii);
					hasWT = true;
				}
			}
		}

		// WarunkiDostawy
		if (hasText(db.getWarunkiDostawy())) {
			wt.setWarunkiDostawy(db.getWarunkiDostawy());
			hasWT = true;
		}

		// Transports (from list of stored XML blobs)
		final boolean hasTransportBlobs = db.getTransportyXml() != null
				&& db.getTransportyXml().stream().anyMatch(MapperCommons::hasText);
		if (hasTransportBlobs) {
			for (String transportXml : db.getTransportyXml()) {
				if (!hasText(transportXml)) {
					continue;
				}
				// A text the codec turns into null is skipped. If every text yields null, no
				// transport is added and the fallback does not run.
				Fa.WarunkiTransakcji.Transport tr = codec.unmarshalTransport(transportXml);
				if (tr != null) {
					wt.getTransports().add(tr);
					hasWT = true;
				}
			}
		} else if (hasText(db.getOpisLadunku())) {
			// Minimal transport reconstruction from the stored cargo description
			Fa.WarunkiTransakcji.Transport tr = new Fa.WarunkiTransakcji.Transport();
			tr.setOpisInnegoLadunku(db.getOpisLadunku());
			// Marks the cargo as "other" so that the description set just above has a cargo kind
			// to describe.
			tr.setLadunekInny((byte) 1);
			wt.getTransports().add(tr);
			hasWT = true;
		}

		// PodmiotPosredniczacy
		if (db.isPodmiotPosredniczacy()) {
			wt.setPodmiotPosredniczacy((byte) 1);
			hasWT = true;
		}

		if (hasWT) {
			fa.setWarunkiTransakcji(wt);
		}
	}

	public void writeZamowienieDetails(Fa fa, FakturaDb db) {
		FakturaZamowienie dbZam = db.getZamowienie();
		// A row list that holds only nulls passes this check, but the loop adds no rows, so
		// Zamowienie is attached with only its value.
		if (dbZam == null || (dbZam.getWartoscZamowienia() == null && dbZam.getWiersze().isEmpty())) {
			return;
		}

		Fa.Zamowienie jxbZam = new Fa.Zamowienie();
		if (dbZam.getWartoscZamowienia() != null) {
			jxbZam.setWartoscZamowienia(dbZam.getWartoscZamowienia());
		}
		for (FakturaZamowienieWiersz w : dbZam.getWiersze()) {
			if (w != null) {
				jxbZam.getZamowienieWierszs().add(toZamowienieWiersz(w));
			}
		}

		fa.setZamowienie(jxbZam);
	}

	/**
	 * Each collection is cleared before refilling and each scalar is overwritten, even with null,
	 * so a second call replaces the earlier data. wt must be non-null.
	 */
	public void readWarunkiTransakcji(FakturaDb db, Fa.WarunkiTransakcji wt) {
		// Zamowienia refs
		db.getZamowieniaRef().clear();
		if (wt.getZamowienias() != null) {
			for (Fa.WarunkiTransakcji.Zamowienia zam : wt.getZamowienias()) {
				if (zam == null) {
					continue;
				}
				FakturaZamowienieRef ref = new FakturaZamowienieRef();
				// Number and date are copied as they are, nulls included. A reference with both
				// missing is stored here but skipped by the next write.
				ref.setNumerZamowienia(zam.getNrZamowienia());
				ref.setDataZamowienia(toLocalDate(zam.getDataZamowienia()));
				db.getZamowieniaRef().add(ref);
			}
		}

		// Umowy refs
		db.getUmowyRef().clear();
		if (wt.getUmowies() != null) {
			for (Fa.WarunkiTransakcji.Umowy umowa : wt.getUmowies()) {
				if (umowa == null) {
					continue;
				}
				FakturaUmowaRef ref = new FakturaUmowaRef();
				ref.setNrUmowy(umowa.getNrUmowy());
				ref.setDataUmowy(toLocalDate(umowa.getDataUmowy()));
				db.getUmowyRef().add(ref);
			}
		}

		// WarunkiDostawy
		db.setWarunkiDostawy(wt.getWarunkiDostawy());

		// NrPartiiTowaru
		db.getNryPartiiTowaru().clear();
		if (wt.getNrPartiiTowarus() != null) {
			for (String nrPartii : wt.getNrPartiiTowarus()) {
				if (hasText(nrPartii)) {
					db.getNryPartiiTowaru().add(nrPartii);
				}
			}
		}

		// Transports: store full XML blobs and keep the first transport's cargo description
		db.getTransportyXml().clear();
		// Cleared first, so an empty or absent transport list leaves no stale description.
		db.setOpisLadunku(null);
		if (wt.getTransports() != null && !wt.getTransports().isEmpty()) {
			// The description is taken from the first transport even when later ones differ, and
			// it may be null; an empty list leaves it cleared, so no earlier value survives.
			db.setOpisLadunku(wt.getTransports().get(0).getOpisInnegoLadunku());
			for (Fa.WarunkiTransakcji.Transport tr : wt.getTransports()) {
				if (tr == null) {
					continue;
				}
				// A transport whose marshalled text is blank is not stored.
				String transportBlob = codec.marshalTransport(tr);
				if (hasText(transportBlob)) {
					db.getTransportyXml().add(transportBlob);
				}
			}
		}

		// PodmiotPosredniczacy
		db.setPodmiotPosredniczacy(isFlag1(wt.getPodmiotPosredniczacy()));
	}

	/**
	 * Always replaces db's Zamowienie with a new one. A null value and an empty row list are
	 * stored as they are.
	 */
	public void readZamowienieDetails(FakturaDb db, Fa.Zamowienie jxbZam) {
		FakturaZamowienie dbZam = new FakturaZamowienie();
		dbZam.setWartoscZamowienia(jxbZam.getWartoscZamowienia());

		if (jxbZam.getZamowienieWierszs() != null) {
			for (Fa.Zamowienie.ZamowienieWiersz jxbW : jxbZam.getZamowienieWierszs()) {
				if (jxbW != null) {
					dbZam.getWiersze().add(fromZamowienieWiersz(jxbW));
				}
			}
		}

		db.setZamowienie(dbZam);
	}

	/**
	 * Copies a value only when it is non-null or has text, so missing row data leaves the XML
	 * element unset. The two flags become the byte 1 only when true.
	 */
	private Fa.Zamowienie.ZamowienieWiersz toZamowienieWiersz(FakturaZamowienieWiersz w) {
		Fa.Zamowienie.ZamowienieWiersz jxbW = new Fa.Zamowienie.ZamowienieWiersz();
		if (w.getNrWiersza() != null) {
			jxbW.setNrWierszaZam(w.getNrWiersza());
		}
		if (hasText(w.getUuId())) {
			jxbW.setUUIDZ(w.getUuId());
		}
		if (hasText(w.getNazwa())) {
			jxbW.setP7Z(w.getNazwa());
		}
		if (hasText(w.getIndeks())) {
			jxbW.setIndeksZ(w.getIndeks());
		}
		if (hasText(w.getGtin())) {
			jxbW.setGTINZ(w.getGtin());
		}
		if (hasText(w.getPkWiU())) {
			jxbW.setPKWiUZ(w.getPkWiU());
		}
		if (hasText(w.getCn())) {
			jxbW.setCNZ(w.getCn());
		}
		if (hasText(w.getPkob())) {
			jxbW.setPKOBZ(w.getPkob());
		}
		if (hasText(w.getJednostkaMiary())) {
			jxbW.setP8AZ(w.getJednostkaMiary());
		}
		if (w.getIlosc() != null) {
			jxbW.setP8BZ(w.getIlosc());
		}
		if (w.getCenaNetto() != null) {
			jxbW.setP9AZ(w.getCenaNetto());
		}
		if (w.getWartoscNetto() != null) {
			jxbW.setP11NettoZ(w.getWartoscNetto());
		}
		if (w.getKwotaVat() != null) {
			jxbW.setP11VatZ(w.getKwotaVat());
		}
		if (hasText(w.getStawkaVat())) {
			jxbW.setP12Z(w.getStawkaVat());
		}
		if (w.getStawkaVatXII() != null) {
			jxbW.setP12ZXII(w.getStawkaVatXII());
		}
		if (w.isZalacznik15()) {
			jxbW.setP12ZZal15((byte) 1);
		}
		if (hasText(w.getKodGtu())) {
			// Codes are matched by enum constant name. When parseEnum gives an empty result, GTUZ
			// is left unset and the code is not carried into the XML.
			parseEnum(TGTU.class, w.getKodGtu()).ifPresent(jxbW::setGTUZ);
		}
		if (hasText(w.getProcedura())) {
			parseEnum(TOznaczenieProceduryZ.class, w.getProcedura()).ifPresent(jxbW::setProceduraZ);
		}
		if (w.getKwotaAkcyzy() != null) {
			jxbW.setKwotaAkcyzyZ(w.getKwotaAkcyzy());
		}
		if (w.isStanPrzed()) {
			jxbW.setStanPrzedZ((byte) 1);
		}
		return jxbW;
	}

	/**
	 * Copies every field without filtering, nulls included. The two byte flags become booleans
	 * through isFlag1.
	 */
	private FakturaZamowienieWiersz fromZamowienieWiersz(Fa.Zamowienie.ZamowienieWiersz jxbW) {
		FakturaZamowienieWiersz w = new FakturaZamowienieWiersz();
		w.setNrWiersza(jxbW.getNrWierszaZam());
		w.setUuId(jxbW.getUUIDZ());
		w.setNazwa(jxbW.getP7Z());
		w.setIndeks(jxbW.getIndeksZ());
		w.setGtin(jxbW.getGTINZ());
		w.setPkWiU(jxbW.getPKWiUZ());
		w.setCn(jxbW.getCNZ());
		w.setPkob(jxbW.getPKOBZ());
		w.setJednostkaMiary(jxbW.getP8AZ());
		w.setIlosc(jxbW.getP8BZ());
		w.setCenaNetto(jxbW.getP9AZ());
		w.setWartoscNetto(jxbW.getP11NettoZ());
		w.setKwotaVat(jxbW.getP11VatZ());
		w.setStawkaVat(jxbW.getP12Z());
		w.setStawkaVatXII(jxbW.getP12ZXII());
		w.setZalacznik15(isFlag1(jxbW.getP12ZZal15()));
		// Stores the constant's name(), which is the form that parseEnum matches when the row is
		// written back.
		w.setKodGtu(jxbW.getGTUZ() != null ? jxbW.getGTUZ().name() : null);
		w.setProcedura(jxbW.getProceduraZ() != null ? jxbW.getProceduraZ().name() : null);
		w.setKwotaAkcyzy(jxbW.getKwotaAkcyzyZ());
		w.setStanPrzed(isFlag1(jxbW.getStanPrzedZ()));
		return w;
	}
}
