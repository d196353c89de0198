package amadeus.biz.replication.rest.code.impl;

import amadeus.biz.replication.rest.code.Articleprice;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Fields are bound directly by JAXB, so renaming a field changes the XML element name; the
 * accessors play no part in mapping. The propOrder list must name every element field exactly
 * once, or the JAXB context fails to build; it also fixes the element order written on output.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "articleprice", namespace = "http://www.amadeus-software.at/replication", propOrder = {
        "price1",
        "ddmapping1",
        "price2",
        "ddmapping2",
        "price3",
        "ddmapping3",
        "price4",
        "ddmapping4",
        "price5",
        "ddmapping5",
        "price6",
        "ddmapping6",
        "price7",
        "ddmapping7",
        "price8",
        "ddmapping8",
        "price9",
        "ddmapping9",
        "price10",
        "ddmapping10",
        "price11",
        "ddmapping11",
        "price12",
        "ddmapping12",
        "price13",
        "ddmapping13",
        "price14",
        "ddmapping14",
        "price15",
        "ddmapping15",
        "price16",
        "ddmapping16",
        "price17",
        "ddmapping17",
        "price18",
        "ddmapping18",
        "price19",
        "ddmapping19",
        "price20",
        "ddmapping20",
        "priceperunit",
        "fixedprice",
        "openprice",
        "provisionfree",
        "weightingarticle",
        "withfax",
        "showtenders",
        "cancellationreason",
        "printonhold",
        "preparationtime",
        "bondelay",
        "controllingtime",
        "rabattable",
        "ddmode",
        "vat1",
        "vat2",
        "stockarticle",
        "bons",
        "tags",
        "tendermecs",
        "tenders",
        "tenderexclusions",
        "chainarticles"
})
public class ArticlepriceImpl implements Articleprice {

    // Each price slot pairs with the ddmapping of the same number, and propOrder writes them
    // interleaved as price1, ddmapping1, price2 and so on. All twenty slots are boxed, so an
    // absent element stays null instead of reading as zero.
    protected Double price1;
    // A null mapping is left out of the written XML rather than sent as an empty element.
    protected String ddmapping1;
    protected Double price2;
    protected String ddmapping2;
    protected Double price3;
    protected String ddmapping3;
    protected Double price4;
    protected String ddmapping4;
    protected Double price5;
    protected String ddmapping5;
    protected Double price6;
    protected String ddmapping6;
    protected Double price7;
    protected String ddmapping7;
    protected Double price8;
    protected String ddmapping8;
    protected Double price9;
    protected String ddmapping9;
    protected Double price10;
    protected String ddmapping10;
    protected Double price11;
    protected String ddmapping11;
    protected Double price12;
    protected String ddmapping12;
    protected Double price13;
    protected String ddmapping13;
    protected Double price14;
    protected String ddmapping14;
    protected Double price15;
    protected String ddmapping15;
    protected Double price16;
    protected String ddmapping16;
    protected Double price17;
    protected String ddmapping17;
    protected Double price18;
    protected String ddmapping18;
    protected Double price19;
    protected String ddmapping19;
    protected Double price20;
    protected String ddmapping20;
    // These boxed values stay null when the element is missing, which lets a caller tell "not
    // sent" apart from zero or false. Unboxing one into a primitive without a null check throws
    // NullPointerException.
    protected Double priceperunit;
    protected Double fixedprice;
    protected Boolean openprice;
    protected Boolean provisionfree;
    protected Boolean weightingarticle;
    protected Boolean withfax;
    protected Boolean showtenders;
    protected Boolean cancellationreason;
    protected Boolean printonhold;
    protected Integer preparationtime;
    protected Integer bondelay;
    protected Integer controllingtime;
    protected Boolean rabattable;
    // The field is declared as the concrete nested class so JAXB knows what to build when reading.
    // Its setter casts from the interface, so only a DdmodeImpl can be stored.
    @XmlElement(type = DdmodeImpl.class)
    protected DdmodeImpl ddmode;
    // Integer, not int, so that a missing element comes back as null.
    protected Integer vat1;
    protected Integer vat2;
    protected Integer stockarticle;
    // Stored as the concrete nested type for the same reason as ddmode. Every setter below that
    // takes a nested interface casts to the Impl class.
    @XmlElement(type = BonsImpl.class)
    protected BonsImpl bons;
    @XmlElement(type = TagsImpl.class)
    protected TagsImpl tags;
    @XmlElement(type = TendermecsImpl.class)
    protected TendermecsImpl tendermecs;
    @XmlElement(type = TendersImpl.class)
    protected TendersImpl tenders;
    @XmlElement(type = TenderexclusionsImpl.class)
    protected TenderexclusionsImpl tenderexclusions;
    @XmlElement(type = ChainarticlesImpl.class)
    protected ChainarticlesImpl chainarticles;
    // site, menucard and active are attributes, not elements, so they stay out of propOrder. They
    // are primitives, so a missing attribute reads as 0 or false rather than null.
    @XmlAttribute(name = "site", required = true)
    protected int site;
    @XmlAttribute(name = "menucard", required = true)
    protected int menucard;
    @XmlAttribute(name = "active", required = true)
    protected boolean active;
    // The only optional attribute. Being a Boolean, it is null when absent, and it is left off the
    // written XML while it stays null.
    @XmlAttribute(name = "delete")
    protected Boolean delete;

    /**
     * Gets the value of the price1 property.
     */
    @Override
    public Double getPrice1() {
        return price1;
    }

    /**
     * Sets the value of the price1 property.
     */
    @Override
    public void setPrice1(Double value) {
        this.price1 = value;
    }

    /**
     * Gets the value of the ddmapping1 property.
     */
    @Override
    public String getDdmapping1() {
        return ddmapping1;
    }

    /**
     * Sets the value of the ddmapping1 property.
     */
    @Override
    public void setDdmapping1(String value) {
        this.ddmapping1 = value;
    }

    /**
     * Gets the value of the price2 property.
     */
    @Override
    public Double getPrice2() {
        return price2;
    }

    /**
     * Sets the value of the price2 property.
     */
    @Override
    public void setPrice2(Double value) {
        this.price2 = value;
    }

    /**
     * Gets the value of the ddmapping2 property.
     */
    @Override
    public String getDdmapping2() {
        return ddmapping2;
    }

    /**
     * Sets the value of the ddmapping2 property.
     */
    @Override
    public void setDdmapping2(String value) {
        this.ddmapping2 = value;
    }

    /**
     * Gets the value of the price3 property.
     */
    @Override
    public Double getPrice3() {
        return price3;
    }

    /**
     * Sets the value of the price3 property.
     */
    @Override
    public void setPrice3(Double value) {
        this.price3 = value;
    }

    /**
     * Gets the value of the ddmapping3 property.
     */
    @Override
    public String getDdmapping3() {
        return ddmapping3;
    }

    /**
     * Sets the value of the ddmapping3 property.
     */
    @Override
    public void setDdmapping3(String value) {
        this.ddmapping3 = value;
    }

    /**
     * Gets the value of the price4 property.
     */
    @Override
    public Double getPrice4() {
        return price4;
    }

    /**
     * Sets the value of the price4 property.
     */
    @Override
    public void setPrice4(Double value) {
        this.price4 = value;
    }

    /**
     * Gets the value of the ddmapping4 property.
     */
    @Override
    public String getDdmapping4() {
        return ddmapping4;
    }

    /**
     * Sets the value of the ddmapping4 property.
     */
    @Override
    public void setDdmapping4(String value) {
        this.ddmapping4 = value;
    }

    /**
     * Gets the value of the price5 property.
     */
    @Override
    public Double getPrice5() {
        return price5;
    }

    /**
     * Sets the value of the price5 property.
     */
    @Override
    public void setPrice5(Double value) {
        this.price5 = value;
    }

    /**
     * Gets the value of the ddmapping5 property.
     */
    @Override
    public String getDdmapping5() {
        return ddmapping5;
    }

    /**
     * Sets the value of the ddmapping5 property.
     */
    @Override
    public void setDdmapping5(String value) {
        this.ddmapping5 = value;
    }

    /**
     * Gets the value of the price6 property.
     */
    @Override
    public Double getPrice6() {
        return price6;
    }

    /**
     * Sets the value of the price6 property.
     */
    @Override
    public void setPrice6(Double value) {
        this.price6 = value;
    }

    /**
     * Gets the value of the ddmapping6 property.
     */
    @Override
    public String getDdmapping6() {
        return ddmapping6;
    }

    /**
     * Sets the value of the ddmapping6 property.
     */
    @Override
    public void setDdmapping6(String value) {
        this.ddmapping6 = value;
    }

    /**
     * Gets the value of the price7 property.
     */
    @Override
    public Double getPrice7() {
        return price7;
    }

    /**
     * Sets the value of the price7 property.
     */
    @Override
    public void setPrice7(Double value) {
        this.price7 = value;
    }

    /**
     * Gets the value of the ddmapping7 property.
     */
    @Override
    public String getDdmapping7() {
        return ddmapping7;
    }

    /**
     * Sets the value of the ddmapping7 property.
     */
    @Override
    public void setDdmapping7(String value) {
        this.ddmapping7 = value;
    }

    /**
     * Gets the value of the price8 property.
     */
    @Override
    public Double getPrice8() {
        return price8;
    }

    /**
     * Sets the value of the price8 property.
     */
    @Override
    public void setPrice8(Double value) {
        this.price8 = value;
    }

    /**
     * Gets the value of the ddmapping8 property.
     */
    @Override
    public String getDdmapping8() {
        return ddmapping8;
    }

    /**
     * Sets the value of the ddmapping8 property.
     */
    @Override
    public void setDdmapping8(String value) {
        this.ddmapping8 = value;
    }

    /**
     * Gets the value of the price9 property.
     */
    @Override
    public Double getPrice9() {
        return price9;
    }

    /**
     * Sets the value of the price9 property.
     */
    @Override
    public void setPrice9(Double value) {
        this.price9 = value;
    }

    /**
     * Gets the value of the ddmapping9 property.
     */
    @Override
    public String getDdmapping9() {
        return ddmapping9;
    }

    /**
     * Sets the value of the ddmapping9 property.
     */
    @Override
    public void setDdmapping9(String value) {
        this.ddmapping9 = value;
    }

    /**
     * Gets the value of the price10 property.
     */
    @Override
    public Double getPrice10() {
        return price10;
    }

    /**
     * Sets the value of the price10 property.
     */
    @Override
    public void setPrice10(Double value) {
        this.price10 = value;
    }

    /**
     * Gets the value of the ddmapping10 property.
     */
    @Override
    public String getDdmapping10() {
        return ddmapping10;
    }

    /**
     * Sets the value of the ddmapping10 property.
     */
    @Override
    public void setDdmapping10(String value) {
        this.ddmapping10 = value;
    }

    /**
     * Gets the value of the price11 property.
     */
    @Override
    public Double getPrice11() {
        return price11;
    }

    /**
     * Sets the value of the price11 property.
     */
    @Override
    public void setPrice11(Double value) {
        this.price11 = value;
    }

    /**
     * Gets the value of the ddmapping11 property.
     */
    @Override
    public String getDdmapping11() {
        return ddmapping11;
    }

    /**
     * Sets the value of the ddmapping11 property.
     */
    @Override
    public void setDdmapping11(String value) {
        this.ddmapping11 = value;
    }

    /**
     * Gets the value of the price12 property.
     */
    @Override
    public Double getPrice12() {
        return price12;
    }

    /**
     * Sets the value of the price12 property.
     */
    @Override
    public void setPrice12(Double value) {
        this.price12 = value;
    }

    /**
     * Gets the value of the ddmapping12 property.
     */
    @Override
    public String getDdmapping12() {
        return ddmapping12;
    }

    /**
     * Sets the value of the ddmapping12 property.
     */
    @Override
    public void setDdmapping12(String value) {
        this.ddmapping12 = value;
    }

    /**
     * Gets the value of the price13 property.
     */
    @Override
    public Double getPrice13() {
        return price13;
    }

    /**
     * Sets the value of the price13 property.
     */
    @Override
    public void setPrice13(Double value) {
        this.price13 = value;
    }

    /**
     * Gets the value of the ddmapping13 property.
     */
    @Override
    public String getDdmapping13() {
        return ddmapping13;
    }

    /**
     * Sets the value of the ddmapping13 property.
     */
    @Override
    public void setDdmapping13(String value) {
        this.ddmapping13 = value;
    }

    /**
     * Gets the value of the price14 property.
     */
    @Override
    public Double getPrice14() {
        return price14;
    }

    /**
     * Sets the value of the price14 property.
     */
    @Override
    public void setPrice14(Double value) {
        this.price14 = value;
    }

    /**
     * Gets the value of the ddmapping14 property.
     */
    @Override
    public String getDdmapping14() {
        return ddmapping14;
    }

    /**
     * Sets the value of the ddmapping14 property.
     */
    @Override
    public void setDdmapping14(String value) {
        this.ddmapping14 = value;
    }

    /**
     * Gets the value of the price15 property.
     */
    @Override
    public Double getPrice15() {
        return price15;
    }

    /**
     * Sets the value of the price15 property.
     */
    @Override
    public void setPrice15(Double value) {
        this.price15 = value;
    }

    /**
     * Gets the value of the ddmapping15 property.
     */
    @Override
    public String getDdmapping15() {
        return ddmapping15;
    }

    /**
     * Sets the value of the ddmapping15 property.
     */
    @Override
    public void setDdmapping15(String value) {
        this.ddmapping15 = value;
    }

    /**
     * Gets the value of the price16 property.
     */
    @Override
    public Double getPrice16() {
        return price16;
    }

    /**
     * Sets the value of the price16 property.
     */
    @Override
    public void setPrice16(Double value) {
        this.price16 = value;
    }

    /**
     * Gets the value of the ddmapping16 property.
     */
    @Override
    public String getDdmapping16() {
        return ddmapping16;
    }

    /**
     * Sets the value of the ddmapping16 property.
     */
    @Override
    public void setDdmapping16(String value) {
        this.ddmapping16 = value;
    }

    /**
     * Gets the value of the price17 property.
     */
    @Override
    public Double getPrice17() {
        return price17;
    }

    /**
     * Sets the value of the price17 property.
     */
    @Override
    public void setPrice17(Double value) {
        this.price17 = value;
    }

    /**
     * Gets the value of the ddmapping17 property.
     */
    @Override
    public String getDdmapping17() {
        return ddmapping17;
    }

    /**
     * Sets the value of the ddmapping17 property.
     */
    @Override
    public void setDdmapping17(String value) {
        this.ddmapping17 = value;
    }

    /**
     * Gets the value of the price18 property.
     */
    @Override
    public Double getPrice18() {
        return price18;
    }

    /**
     * Sets the value of the price18 property.
     */
    @Override
    public void setPrice18(Double value) {
        this.price18 = value;
    }

    /**
     * Gets the value of the ddmapping18 property.
     */
    @Override
    public String getDdmapping18() {
        return ddmapping18;
    }

    /**
     * Sets the value of the ddmapping18 property.
     */
    @Override
    public void setDdmapping18(String value) {
        this.ddmapping18 = value;
    }

    /**
     * Gets the value of the price19 property.
     */
    @Override
    public Double getPrice19() {
        return price19;
    }

    /**
     * Sets the value of the price19 property.
     */
    @Override
    public void setPrice19(Double value) {
        this.price19 = value;
    }

    /**
     * Gets the value of the ddmapping19 property.
     */
    @Override
    public String getDdmapping19() {
        return ddmapping19;
    }

    /**
     * Sets the value of the ddmapping19 property.
     */
    @Override
    public void setDdmapping19(String value) {
        this.ddmapping19 = value;
    }

    /**
     * Gets the value of the price20 property.
     */
    @Override
    public Double getPrice20() {
        return price20;
    }

    /**
     * Sets the value of the price20 property.
     */
    @Override
    public void setPrice20(Double value) {
        this.price20 = value;
    }

    /**
     * Gets the value of the ddmapping20 property.
     */
    @Override
    public String getDdmapping20() {
        return ddmapping20;
    }

    /**
     * Sets the value of the ddmapping20 property.
     */
    @Override
    public void setDdmapping20(String value) {
        this.ddmapping20 = value;
    }

    /**
     * Gets the value of the priceperunit property.
     */
    @Override
    public Double getPriceperunit() {
        return priceperunit;
    }

    /**
     * Sets the value of the priceperunit property.
     */
    @Override
    public void setPriceperunit(Double value) {
        this.priceperunit = value;
    }

    /**
     * Gets the value of the fixedprice property.
     */
    @Override
    public Double getFixedprice() {
        return fixedprice;
    }

    /**
     * Sets the value of the fixedprice property.
     */
    @Override
    public void setFixedprice(Double value) {
        this.fixedprice = value;
    }

    /**
     * Gets the value of the openprice property.
     */
    @Override
    public Boolean isOpenprice() {
        return openprice;
    }

    /**
     * Sets the value of the openprice property.
     */
    @Override
    public void setOpenprice(Boolean value) {
        this.openprice = value;
    }

    /**
     * Gets the value of the provisionfree property.
     */
    @Override
    public Boolean isProvisionfree() {
        return provisionfree;
    }

    /**
     * Sets the value of the provisionfree property.
     */
    @Override
    public void setProvisionfree(Boolean value) {
        this.provisionfree = value;
    }

    /**
     * Gets the value of the weightingarticle property.
     */
    @Override
    public Boolean isWeightingarticle() {
        return weightingarticle;
    }

    /**
     * Sets the value of the weightingarticle property.
     */
    @Override
    public void setWeightingarticle(Boolean value) {
        this.weightingarticle = value;
    }

    /**
     * Gets the value of the withfax property.
     */
    @Override
    public Boolean isWithfax() {
        return withfax;
    }

    /**
     * Sets the value of the withfax property.
     */
    @Override
    public void setWithfax(Boolean value) {
        this.withfax = value;
    }

    /**
     * Gets the value of the showtenders property.
     */
    @Override
    public Boolean isShowtenders() {
        return showtenders;
    }

    /**
     * Sets the value of the showtenders property.
     */
    @Override
    public void setShowtenders(Boolean value) {
        this.showtenders = value;
    }

    /**
     * Gets the value of the cancellationreason property.
     */
    @Override
    public Boolean isCancellationreason() {
        return cancellationreason;
    }

    /**
     * Sets the value of the cancellationreason property.
     */
    @Override
    public void setCancellationreason(Boolean value) {
        this.cancellationreason = value;
    }

    /**
     * Gets the value of the printonhold property.
     */
    @Override
    public Boolean isPrintonhold() {
        return printonhold;
    }

    /**
     * Sets the value of the printonhold property.
     */
    @Override
    public void setPrintonhold(Boolean value) {
        this.printonhold = value;
    }

    /**
     * Gets the value of the preparationtime property.
     */
    @Override
    public Integer getPreparationtime() {
        return preparationtime;
    }

    /**
     * Sets the value of the preparationtime property.
     */
    @Override
    public void setPreparationtime(Integer value) {
        this.preparationtime = value;
    }

    /**
     * Gets the value of the bondelay property.
     */
    @Override
    public Integer getBondelay() {
        return bondelay;
    }

    /**
     * Sets the value of the bondelay property.
     */
    @Override
    public void setBondelay(Integer value) {
        this.bondelay = value;
    }

    /**
     * Gets the value of the controllingtime property.
     */
    @Override
    public Integer getControllingtime() {
        return controllingtime;
    }

    /**
     * Sets the value of the controllingtime property.
     */
    @Override
    public void setControllingtime(Integer value) {
        this.controllingtime = value;
    }

    /**
     * Gets the value of the rabattable property.
     */
    @Override
    public Boolean isRabattable() {
        return rabattable;
    }

    /**
     * Sets the value of the rabattable property.
     */
    @Override
    public void setRabattable(Boolean value) {
        this.rabattable = value;
    }

    /**
     * Gets the value of the ddmode property.
     */
    @Override
    public Ddmode getDdmode() {
        return ddmode;
    }

    /**
     * Sets the value of the ddmode property.
     */
    @Override
    public void setDdmode(Ddmode value) {
        // The cast throws ClassCastException for any other Ddmode implementation; a null value
        // passes through the cast and clears the field.
        this.ddmode = (DdmodeImpl) value;
    }

    /**
     * Gets the value of the vat1 property.
     */
    @Override
    public Integer getVat1() {
        return vat1;
    }

    /**
     * Sets the value of the vat1 property.
     */
    @Override
    public void setVat1(Integer value) {
        this.vat1 = value;
    }

    /**
     * Gets the value of the vat2 property.
     */
    @Override
    public Integer getVat2() {
        return vat2;
    }

    /**
     * Sets the value of the vat2 property.
     */
    @Override
    public void setVat2(Integer value) {
        this.vat2 = value;
    }

    /**
     * Gets the value of the stockarticle property.
     */
    @Override
    public Integer getStockarticle() {
        return stockarticle;
    }

    /**
     * Sets the value of the stockarticle property.
     */
    @Override
    public void setStockarticle(Integer value) {
        this.stockarticle = value;
    }

    /**
     * Gets the value of the bons property.
     */
    @Override
    public Bons getBons() {
        return bons;
    }

    /**
     * Sets the value of the bons property.
     */
    @Override
    public void setBons(Bons value) {
        // As with setDdmode, only a BonsImpl or null is accepted here; any other Bons
        // implementation throws ClassCastException.
        this.bons = (BonsImpl) value;
    }

    /**
     * Gets the value of the tags property.
     */
    @Override
    public Tags getTags() {
        return tags;
    }

    /**
     * Sets the value of the tags property.
     */
    @Override
    public void setTags(Tags value) {
        // Only a TagsImpl or null is accepted; any other Tags implementation fails the cast.
        this.tags = (TagsImpl) value;
    }

    /**
     * Gets the value of the tendermecs property.
     */
    @Override
    public Tendermecs getTendermecs() {
        return tendermecs;
    }

    /**
     * Sets the value of the tendermecs property.
     */
    @Override
    public void setTendermecs(Tendermecs value) {
        // Only a TendermecsImpl or null is accepted; any other Tendermecs implementation fails the
        // cast.
        this.tendermecs = (TendermecsImpl) value;
    }

    /**
     * Gets the value of the tenders property.
     */
    @Override
    public Tenders getTenders() {
        return tenders;
    }

    /**
     * Sets the value of the tenders property.
     */
    @Override
    public void setTenders(Tenders value) {
        // Only a TendersImpl or null is accepted; any other Tenders implementation fails the cast.
        this.tenders = (TendersImpl) value;
    }

    /**
     * Gets the value of the tenderexclusions property.
     */
    @Override
    public Tenderexclusions getTenderexclusions() {
        return tenderexclusions;
    }

    /**
     * Sets the value of the tenderexclusions property.
     */
    @Override
    public void setTenderexclusions(Tenderexclusions value) {
        // Only a TenderexclusionsImpl or null is accepted; any other implementation fails the
        // cast.
        this.tenderexclusions = (TenderexclusionsImpl) value;
    }

    /**
     * Gets the value of the chainarticles property.
     */
    @Override
    public Chainarticles getChainarticles() {
        return chainarticles;
    }

    /**
     * Sets the value of the chainarticles property.
     */
    @Override
    public void setChainarticles(Chainarticles value) {
        // Only a ChainarticlesImpl or null is accepted; any other implementation fails the cast.
        this.chainarticles = (ChainarticlesImpl) value;
    }

    /**
     * Gets the value of the site property.
     */
    @Override
    public int getSite() {
        return site;
    }

    /**
     * Sets the value of the site property.
     */
    @Override
    public void setSite(int value) {
        this.site = value;
    }

    /**
     * Gets the value of the menucard property.
     */
    @Override
    public int getMenucard() {
        return menucard;
    }

    /**
     * Sets the value of the menucard property.
     */
    @Override
    public void setMenucard(int value) {
        this.menucard = value;
    }

    /**
     * Gets the value of the active property.
     */
    @Override
    public boolean isActive() {
        return active;
    }

    /**
     * Sets the value of the active property.
     */
    @Override
    public void setActive(boolean value) {
        this.active = value;
    }

    /**
     * Gets the value of the delete property.
     */
    @Override
    public Boolean isDelete() {
        // Returns null when the delete attribute was absent, so callers that unbox this value must
        // check for null first.
        return delete;
    }

    /**
     * Sets the value of the delete property.
     */
    @Override
    public void setDelete(Boolean value) {
        this.delete = value;
    }

    // An anonymous type (empty name) is nested inside the bons element of articleprice. Each bonN
    // field is paired with vbonN, and the course fields are paired the same way.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
            "bon1",
            "vbon1",
            "bon2",
            "vbon2",
            "bon3",
            "vbon3",
            "bon4",
            "vbon4",
            "bon5",
            "vbon5",
            "courseBon",
            "vcourseBon"
    })
    public static class BonsImpl implements Bons {

        protected Integer bon1;
        protected Integer vbon1;
        protected Integer bon2;
        protected Integer vbon2;
        protected Integer bon3;
        protected Integer vbon3;
        protected Integer bon4;
        protected Integer vbon4;
        protected Integer bon5;
        protected Integer vbon5;
        // The Java field name differs from the XML name, so the underscore spelling must be kept
        // here for the element to bind.
        @XmlElement(name = "course_bon")
        protected Integer courseBon;
        @XmlElement(name = "vcourse_bon")
        protected Integer vcourseBon;

        /**
         * Gets the value of the bon1 property.
         */
        @Override
        public Integer getBon1() {
            return bon1;
        }

        /**
         * Sets the value of the bon1 property.
         */
        @Override
        public void setBon1(Integer value) {
            this.bon1 = value;
        }

        /**
         * Gets the value of the vbon1 property.
         */
        @Override
        public Integer getVbon1() {
            return vbon1;
        }

        /**
         * Sets the value of the vbon1 property.
         */
        @Override
        public void setVbon1(Integer value) {
            this.vbon1 = value;
        }

        /**
         * Gets the value of the bon2 property.
         */
        @Override
        public Integer getBon2() {
            return bon2;
        }

        /**
         * Sets the value of the bon2 property.
         */
        @Override
        public void setBon2(Integer value) {
            this.bon2 = value;
        }

        /**
         * Gets the value of the vbon2 property.
         */
        @Override
        public Integer getVbon2() {
            return vbon2;
        }

        /**
         * Sets the value of the vbon2 property.
         */
        @Override
        public void setVbon2(Integer value) {
            this.vbon2 = value;
        }

        /**
         * Gets the value of the bon3 property.
         */
        @Override
        public Integer getBon3() {
            return bon3;
        }

        /**
         * Sets the value of the bon3 property.
         */
        @Override
        public void setBon3(Integer value) {
            this.bon3 = value;
        }

        /**
         * Gets the value of the vbon3 property.
         */
        @Override
        public Integer getVbon3() {
            return vbon3;
        }

        /**
         * Sets the value of the vbon3 property.
         */
        @Override
        public void setVbon3(Integer value) {
            this.vbon3 = value;
        }

        /**
         * Gets the value of the bon4 property.
         */
        @Override
        public Integer getBon4() {
            return bon4;
        }

        /**
         * Sets the value of the bon4 property.
         */
        @Override
        public void setBon4(Integer value) {
            this.bon4 = value;
        }

        /**
         * Gets the value of the vbon4 property.
         */
        @Override
        public Integer getVbon4() {
            return vbon4;
        }

        /**
         * Sets the value of the vbon4 property.
         */
        @Override
        public void setVbon4(Integer value) {
            this.vbon4 = value;
        }

        /**
         * Gets the value of the bon5 property.
         */
        @Override
        public Integer getBon5() {
            return bon5;
        }

        /**
         * Sets the value of the bon5 property.
         */
        @Override
        public void setBon5(Integer value) {
            this.bon5 = value;
        }

        /**
         * Gets the value of the vbon5 property.
         */
        @Override
        public Integer getVbon5() {
            return vbon5;
        }

        /**
         * Sets the value of the vbon5 property.
         */
        @Override
        public void setVbon5(Integer value) {
            this.vbon5 = value;
        }

        /**
         * Gets the value of the courseBon property.
         */
        @Override
        public Integer getCourseBon() {
            return courseBon;
        }

        /**
         * Sets the value of the courseBon property.
         */
        @Override
        public void setCourseBon(Integer value) {
            this.courseBon = value;
        }

        /**
         * Gets the value of the vcourseBon property.
         */
        @Override
        public Integer getVcourseBon() {
            return vcourseBon;
        }

        /**
         * Sets the value of the vcourseBon property.
         */
        @Override
        public void setVcourseBon(Integer value) {
            this.vcourseBon = value;
        }

    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
            "article"
    })
    public static class ChainarticlesImpl implements Chainarticles {

        // Elements repeat without a wrapper element, and each article element holds one integer.
        @XmlElement(type = Integer.class)
        protected List<Integer> article;

        /**
         * Gets the value of the article property.
         * <p>
         * <p>This accessor method returns a reference to the live list, not a snapshot.
         * Therefore any modification you make to the returned list will be present inside the JAXB object.
         * This is why there is not a <CODE>set</CODE> method for the article property.
         * <p>
         * <p>For example, to add a new item, do as follows:
         * <pre>
         *    getArticle().add(newItem);
         * </pre>
         * <p>
         * <p>
         * <p>Objects of the following type(s) are allowed in the list {@link Integer }
         */
        @Override
        public List<Integer> getArticle() {
            // Lazy creation means a getter call never returns null, even when no elements were
            // read. An empty list writes no article elements, the same as an unset one.
            if (this.article == null) {
                this.article = new ArrayList<>();
            }
            // Returns the list that is stored in the object, so adding to it or removing from it
            // changes what is marshalled.
            return this.article;
        }

    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
            "mode",
            "drinkdispenser",
            "tapster"
    })
    public static class DdmodeImpl implements Ddmode {

        // The mode value is kept as free text; nothing here checks it against allowed values.
        protected String mode;
        protected Integer drinkdispenser;
        protected Integer tapster;

        /**
         * Gets the value of the mode property.
         */
        @Override
        public String getMode() {
            return mode;
        }

        /**
         * Sets the value of the mode property.
         */
        @Override
        public void setMode(String value) {
            this.mode = value;
        }

        /**
         * Gets the value of the drinkdispenser property.
         */
        @Override
        public Integer getDrinkdispenser() {
            return drinkdispenser;
        }

        /**
         * Sets the value of the drinkdispenser property.
         */
        @Override
        public void setDrinkdispenser(Integer value) {
            this.drinkdispenser = value;
        }

        /**
         * Gets the value of the tapster property.
         */
        @Override
        public Integer getTapster() {
            return tapster;
        }

        /**
         * Sets the value of the tapster property.
         */
        @Override
        public void setTapster(Integer value) {
            this.tapster = value;
        }

    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
            "tag"
    })
    public static class TagsImpl implements Tags {

        @XmlElement(type = Integer.class)
        protected List<Integer> tag;

        /**
         * Gets the value of the tag property.
         * <p>
         * <p>This accessor method returns a reference to the live list, not a snapshot.
         * Therefore any modification you make to the returned list will be present inside the JAXB object.
         * This is why there is not a <CODE>set</CODE> method for the tag property.
         * <p>
         * <p>For example, to add a new item, do as follows:
         * <pre>
         *    getTag().add(newItem);
         * </pre>
         * <p>
         * <p>
         * <p>Objects of the following type(s) are allowed in the list {@link Integer }
         */
        @Override
        public List<Integer> getTag() {
            // Created on first access, so callers can add to the list without a null check. The
            // empty list also marshals as no tag elements.
            if (this.tag == null) {
                this.tag = new ArrayList<>();
            }
            return this.tag;
        }

    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
            "article"
    })
    public static class TenderexclusionsImpl implements Tenderexclusions {

        @XmlElement(type = Integer.class)
        protected List<Integer> article;

        /**
         * Gets the value of the article property.
         * <p>
         * <p>This accessor method returns a reference to the live list, not a snapshot.
         * Therefore any modification you make to the returned list will be present inside the JAXB object.
         * This is why there is not a <CODE>set</CODE> method for the article property.
         * <p>
         * <p>For example, to add a new item, do as follows:
         * <pre>
         *    getArticle().add(newItem);
         * </pre>
         * <p>
         * <p>
         * <p>Objects of the following type(s) are allowed in the list {@link Integer }
         */
        @Override
        public List<Integer> getArticle() {
            // Lazy creation works the same way as in ChainarticlesImpl.getArticle, so this getter
            // never returns null.
            if (this.article == null) {
                this.article = new ArrayList<>();
            }
            return this.article;
        }

    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
            "mec"
    })
    public static class TendermecsImpl implements Tendermecs {

        @XmlElement(type = Integer.class)
        protected List<Integer> mec;

        /**
         * Gets the value of the mec property.
         * <p>
         * <p>This accessor method returns a reference to the live list, not a snapshot.
         * Therefore any modification you make to the returned list will be present inside the JAXB object.
         * This is why there is not a <CODE>set</CODE> method for the mec property.
         * <p>
         * <p>For example, to add a new item, do as follows:
         * <pre>
         *    getMec().add(newItem);
         * </pre>
         * <p>
         * <p>
         * <p>Objects of the following type(s) are allowed in the list {@link Integer }
         */
        @Override
        public List<Integer> getMec() {
            // Lazy creation means this getter never returns null, and an empty list writes no mec
            // elements.
            if (this.mec == null) {
                this.mec = new ArrayList<>();
            }
            return this.mec;
        }

    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
            "article"
    })
    public static class TendersImpl implements Tenders {

        @XmlElement(type = Integer.class)
        protected List<Integer> article;

        /**
         * Gets the value of the article property.
         * <p>
         * <p>This accessor method returns a reference to the live list, not a snapshot.
         * Therefore any modification you make to the returned list will be present inside the JAXB object.
         * This is why there is not a <CODE>set</CODE> method for the article property.
         * <p>
         * <p>For example, to add a new item, do as follows:
         * <pre>
         *    getArticle().add(newItem);
         * </pre>
         * <p>
         * <p>
         * <p>Objects of the following type(s) are allowed in the list {@link Integer }
         */
        @Override
        public List<Integer> getArticle() {
            // Lazy creation means this getter never returns null; the list is shared with the
            // object, not copied.
            if (this.article == null) {
                this.article = new ArrayList<>();
            }
            return this.article;
        }

    }

}
