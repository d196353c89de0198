package amadeus.branch.documents.impl;

import amadeus.authentication.GlobalAcf;
import amadeus.biz.command.Actions;
import amadeus.biz.command.Subjects;
import amadeus.biz.push.impl.PushRegistryImpl;
import amadeus.biz.push.impl.SimplePushMessage;
import amadeus.branch.AmadeusSession;
import amadeus.branch.Waiter;
import amadeus.branch.booking.TableHeader;
import amadeus.branch.devices.PrinterDevice;
import amadeus.branch.documents.DataSet;
import amadeus.branch.documents.Document;
import amadeus.branch.documents.DocumentGenerator;
import amadeus.branch.documents.DocumentTemplate;
import amadeus.branch.documents.Section;
import amadeus.branch.documents.SectionGenerator;
import amadeus.branch.documents.jobs.OutputJob;
import amadeus.branch.documents.jobs.impl.PrintJobImpl;
import amadeus.branch.documents.sectiongenerators.bill.BillDetailBlockGenerator;
import amadeus.branch.documents.sectiongenerators.bill.BillDocumentFooterGenerator;
import amadeus.branch.documents.sectiongenerators.bill.BillDocumentHeaderGenerator;
import amadeus.branch.documents.sectiongenerators.bill.BillGenerateSections;
import amadeus.branch.documents.sectiongenerators.bill.BillPageFooterGenerator;
import amadeus.branch.documents.sectiongenerators.bill.BillPageHeaderGenerator;
import amadeus.branch.documents.sectiongenerators.bill.BillPaymentSectionGenerator;
import amadeus.branch.documents.sectiongenerators.bill.BillSourceGenerator;
import amadeus.branch.documents.sectiongenerators.bill.BillSumBlockGenerator;
import amadeus.branch.documents.sectiongenerators.bill.BillVatBlockGenerator;
import amadeus.branch.documents.sectiongenerators.mandatory.MandatoryGenerator;
import amadeus.branch.documents.types.DocumentType;
import amadeus.branch.impl.LicenceManagerImpl;
import amadeus.branch.insika.impl.InsikaImpl;
import amadeus.branch.rksv.impl.RKSVImpl;
import amadeus.branch.slips.SlipStateObject;
import amadeus.branch.slips.impl.SlipStateManagerImpl;
import amadeus.common.ApplicationContext;
import amadeus.common.exceptions.AmadeusConfigurationException;
import amadeus.common.impl.MasterDataManagerImpl;
import amadeus.licence.client.LicenceStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Singleton that generates output for given documents.
 * 
 */
public final class DocumentGeneratorImpl implements DocumentGenerator
{
    private static DocumentGenerator instance = new DocumentGeneratorImpl();
    private static Map<Integer, Long> docNumbers = new HashMap<Integer, Long>();
    
    private DocumentGeneratorImpl()
    {
    }
    
    /**
     * Get a singleton instance
     * 
     * @return DocumentGenerator
     */
    public static DocumentGenerator getInstance()
    {
        return instance;
    }
    
    private Map<String,Long> generateDocNumbers(ApplicationContext appctx, Document orgdocument)
    {
        long dcnr=1;
        long sysnumber=1;
        synchronized (docNumbers)
        {
            if (docNumbers.containsKey(orgdocument.getId()))
            {
                dcnr=docNumbers.get(orgdocument.getId());
                dcnr++;
            }
            else
            {
                dcnr=DocumentRunningNumbersManagerImpl.getInstance().getNextRunningSlipNumber(appctx, orgdocument);
                if (dcnr == 0)
                {
                    dcnr=1;
                }
            }
            docNumbers.put(orgdocument.getId(), dcnr);
            if (docNumbers.containsKey(-1))
            {
                sysnumber=docNumbers.get(-1);
                sysnumber++;
            }
            else
            {
                sysnumber=DocumentRunningNumbersManagerImpl.getInstance().getNextSystemSlipNumber(appctx);
                if (sysnumber == 0)
                {
                    sysnumber=1;
                }
            }
            docNumbers.put(-1, sysnumber);
        }
        Map<String,Long> ret=new HashMap<String, Long>();
        ret.put("Documentnumber", dcnr);
        ret.put("Systemnumber", sysnumber);
        return ret;
    }
    
    @Override
    public OutputJob[] getOutput( ApplicationContext appctx, 
                                  Map<String, Object> params,
                                  Document document, 
                                  AmadeusSession session,
                                  List<Document> docevent,
                                  int addPrinttimeparam,
                                  String sortnumber)
    {
        System.currentTimeMillis();

        TableHeader tableHeader = null;
        
        List<OutputJob> ret = new ArrayList<OutputJob>();
        Map<String,Long> numbers=null;
        
        LicenceStatus licenceStatus=LicenceManagerImpl.getInstance().getLicenceStatus(appctx);
        
        int addPrinttime=(licenceStatus==LicenceStatus.REJECTED)?addPrinttimeparam+10:addPrinttimeparam;
               
        List<Document> listDocuments=new ArrayList<Document>();
        if (document.isActive())
        {
            listDocuments.add(document);
        }
        if (document.getDocumentType() !=DocumentType.BON)
        {
            if (document.getCopy1Document() != null && document.getCopy1Document().isActive())
            {
                listDocuments.add(document.getCopy1Document());
            }
            if (document.getCopy2Document() != null && document.getCopy2Document().isActive())
            {
                listDocuments.add(document.getCopy2Document());
            }
            if (document.getCopy3Document() != null && document.getCopy3Document().isActive())
            {
                listDocuments.add(document.getCopy3Document());
            }
        }
        
        BillGenerateSections billsections=null;
        boolean iscopy=false;
        
        for (Document doc : listDocuments)
        {
            if (doc == null)
            {
                continue;
            }
            if (doc.getNumber() == 0)
            {
                continue;
            }
            PrinterDevice printer=doc.getPrinter();
            if (doc.getNumber() == -2)
            {
                printer = (PrinterDevice)params.get("printer");
            }
            else
            {
                if (doc.getDocumentType() != DocumentType.REPORT)
                {
                    appctx.getPersistencySession().refresh(doc);
                    if (doc.getPrinter()== null || !doc.getPrinter().isActive())
                    {
                        continue;
                    }
                }
            }
            if (printer == null)
            {
                printer = (PrinterDevice)params.get("printer");
                if (printer == null)
                {
                    return null;
                }    
            }
            GlobalAcf acf = null;
            try 
            {
                acf=printer.getAcf().getGlobalAcf();   
            }
            catch(NullPointerException ex)
            {
                return null;
            }
            if (doc.getDrawerNumber()!=-1)
            {
                Integer drawer=null;
                switch (doc.getDrawerNumber())
                {
                    case 0:
                        drawer = session.getWaiter() != null ? session.getWaiter().getDrawerNumber() : null;
                        break;

                    case 1:
                    case 2:
                    case 3:
                        drawer = doc.getDrawerNumber();
                        break;
                }
                if (doc.getDocumentType() != DocumentType.REPORT)
                {
                    if (drawer != null && (drawer.intValue() >= 1 && drawer.intValue() <= 3))
                    {
                        HashMap<String, Object> msgparams = new HashMap<String, Object>();
                        msgparams.put("drawer", String.valueOf(drawer));
                        SimplePushMessage pm = new SimplePushMessage(null, appctx.getOrganizationId(), Actions.OPEN, Subjects.DRAWER, String.valueOf(printer.getNumber()),
                                                                     msgparams, 0);
                        pm.setRecipient(printer.getAcf().getGlobalAcf());
                        PushRegistryImpl.getInstance().sendPushMessage(appctx, pm);    
                    }
                }
            }
            
            List<DocumentSection> docsecs = doc.getSections();
            if ((docsecs != null && !docsecs.isEmpty())
                || "Printer A4".equalsIgnoreCase(printer.getPrinterType().getName()))
            {
                StringBuilder data = new StringBuilder();
                Waiter waiter=null;
                Waiter masterWaiter=null;
                
                if (doc.getDocumentType() != DocumentType.SCREEN)
                {
                    Map<String, Object> tmp = new HashMap<String, Object>();
                    if (session != null)
                    {
                        tmp.put("AmadeusSession", session);
                    }
                    numbers=generateDocNumbers(appctx, doc);
                    
                    tmp.put("Systemnumber", numbers.get("Systemnumber"));
                    tmp.put("Documentnumber", numbers.get("Documentnumber"));
                    tmp.put("AdditionalPrintTime",addPrinttime);
                    if (docevent != null)
                    {
                        tmp.put("AllDoc4Event", docevent);
                    }
                    if (iscopy)
                    {
                        tmp.put("Copy",true);
                    }
                    waiter=(Waiter)params.get("waiter");
                    if (waiter==null)
                    {
                        waiter = session.getWaiter();    
                    }
                    masterWaiter=(Waiter)params.get("masterwaiter");
                    if (masterWaiter==null)
                    {
                        masterWaiter=session.getMasterWaiter();    
                    }
                    DocumentRunningNumbersManagerImpl.getInstance().setSlipData(appctx, session, waiter, masterWaiter, doc, numbers.get("Systemnumber"), numbers.get("Documentnumber"));   
                    
                    if (params != null)
                    {
                        params.putAll(tmp);
                    }
                }

                if (doc.getTemplate() != null || params.get("template")!=null)
                {
                    DocumentTemplate template = doc.getTemplate();
                    if (template == null)
                    {
                        template=(DocumentTemplate)params.get("template");
                    }
                    data.append(getTemplateXml(template));
                }

                data.append(MandatoryGenerator.getInstance().getSectionData(appctx,document,null,params,true));
                
                if (doc.getDocumentType() == DocumentType.BILL && "Printer A4".equalsIgnoreCase(printer.getPrinterType().getName()))
                {
                    params.put("tender", true);
                    billsections= new BillGenerateSections(appctx,doc,params);
                    data.append(createDinA4Bill(appctx,billsections));
                }
                else
                {
                    for (DocumentSection docsec : docsecs)
                    {
                        Section tmpse = docsec.getSection();

                        if (tmpse.getNumber() == 0)
                        {
                            continue; // "No section"
                        }

                        if (doc.getDocumentType() == DocumentType.BON)
                        {
                            SectionGenerator sectiongen = docsec.getSection().getSectionGenerator();
                            data.append(sectiongen.getSectionData(appctx, doc, docsec, params, true));
                        }
                        else if (doc.getDocumentType() == DocumentType.REPORT && NullSectionGenerator.isNull(tmpse.getSectionGenerator()))
                        {
                            // The report generators (report.finance, report.waiter, ...) are no SectionGenerators: their getSectionData gives a jaxb Section.
                            try
                            {
                                Object reportgen = Class.forName(tmpse.getSectionGeneratorName()).getMethod("getInstance").invoke(null);
                                data.append(reportgen.getClass().getMethod("getSectionData", ApplicationContext.class, Document.class, DocumentSection.class, Map.class, boolean.class).invoke(reportgen, appctx, doc, docsec, params, true));
                            }
                            catch (ReflectiveOperationException e)
                            {
                                throw new AmadeusConfigurationException("getOutput: " + tmpse.getSectionGeneratorName() + ": " + e, e);
                            }
                        }
                        else if (doc.getDocumentType() == DocumentType.REPORT)
                        {
                            SectionGenerator sectiongen = docsec.getSection().getSectionGenerator();
                            data.append(sectiongen.getSectionData(appctx, doc, docsec, params, true));
                        }
                        else if (doc.getDocumentType() == DocumentType.BILL)
                        {
                            if ("Printer A4".equalsIgnoreCase(printer.getPrinterType().getName()))
                            {
                                params.put("tender", true);
                                billsections= new BillGenerateSections(appctx,doc,params);
                                data.append(createDinA4Bill(appctx,billsections));
                                break;
                            }
                            if (billsections == null)
                            {
                                billsections= new BillGenerateSections(appctx,doc,params);
                                if (MasterDataManagerImpl.getInstance().getINSIKAactive(appctx))
                                {
                                    tableHeader = (TableHeader) params.get("table");
                                    if (tableHeader.getInsikadata()==null)
                                    {
                                        String result=InsikaImpl.getInstance().createSignature(billsections.getInsikaDs());
                                        tableHeader.setInsikadata(result);
                                    }
                                
                                    DataSet[] dsAll=billsections.getMetaData();
                                    for (DataSet ds : dsAll)
                                    {
                                        if (ds.getType().equals("header.document"))
                                        {
                                            ds.put("bill.insika",""+InsikaImpl.getInstance().createInsikaPrint(tableHeader.getInsikadata()));
                                            break;
                                        }
                                    }
                                }
                                if (MasterDataManagerImpl.getInstance().getRKSVactive(appctx))
                                {
                                    RKSVImpl.getInstance().initRKSV(appctx);
                                    DataSet[] dsAll=billsections.getMetaData();
                                    for (DataSet ds : dsAll)
                                    {
                                        if (ds.getType().equals("header.document"))
                                        {
                                            tableHeader = (TableHeader) params.get("table");
                                            Boolean qrCode=true;
                                            ds.put("bill.rksvdata",""+RKSVImpl.getInstance().getPrintData(tableHeader.getRKSVdata(),qrCode));
                                            ds.put("bill.rksvbillnumber",""+tableHeader.getRKSVbillnumber().toString());
                                            break;
                                        }
                                    }
                                }
                            }
                                                
                            SectionGenerator sectiongen = docsec.getSection().getSectionGenerator();
                            if (sectiongen instanceof BillSourceGenerator)
                            {
                                BillSourceGenerator sourcegen=(BillSourceGenerator)sectiongen;
                                if (docsec.getSection().getName().equals("billdocument.footer"))
                                {
                                    System.out.println("billdocument.footer gefunden");
                                }
                                data.append(sourcegen.getData(appctx,billsections,docsec,doc));
                            }
                            else
                            {
                                data.append(sectiongen.getSectionData(appctx, doc, docsec, params, true));
                            }
                        }
                    }
                }
                StringBuffer ids=new StringBuffer();
                if (params.containsKey("ids") && 
                    doc.getDocumentType() == DocumentType.BON && 
                    doc.getDocumentType() == DocumentType.BON
                )
                {
                    String tmpids=(String)params.get("ids");
                    ids.append(tmpids);
                }
                StringBuilder xml = new StringBuilder();
                xml.append("<document name=\"");
                xml.append(doc.getName());
                xml.append(" #");
                xml.append(doc.getNumber());
                xml.append("\"");
                if (numbers!= null)
                {
                    xml.append(" document.number=");
                    xml.append("\"");
                    xml.append(numbers.get("Documentnumber"));
                    xml.append("\"");
                    xml.append(" system.number=");
                    xml.append("\"");
                    xml.append(numbers.get("Systemnumber"));
                    xml.append("\"");
                }
                xml.append(" printer=");
                xml.append("\"");
                xml.append(printer.getNumber());
                xml.append("\">\n");
                xml.append(data.toString());
                xml.append("</document>");
                
                if (doc.getDocumentType() == DocumentType.BON || 
                    doc.getDocumentType() == DocumentType.REPORT ||
                    doc.getDocumentType() == DocumentType.BILL
                )
                {
                    TableHeader table=(TableHeader)params.get("table");
                    int billnumber=table == null?0:table.getBillnumber();
                    int parent_billnumber=params.containsKey("oldbillnumber")?(new Integer(""+params.get("oldbillnumber"))):0;
                    SlipStateObject slipoject=SlipStateManagerImpl.getInstance().insert(appctx,numbers.get("Systemnumber"),(int)(long)numbers.get("Documentnumber"),table,session.getTerminal(),acf,waiter,masterWaiter,printer,doc,xml.toString(),null,billnumber,parent_billnumber,null);
                    ret.add( new PrintJobImpl( acf, xml.toString(), doc, printer,addPrinttime,(long)numbers.get("Systemnumber"),ids.toString(),slipoject,sortnumber));
                }
                iscopy=true;
            }
        }

        if (ret == null || ret.size()==0)
        {
            return null;
        }
        else
        {
            return ret.toArray(new OutputJob[ret.size()]);
        }
    }
    
    private String createDinA4Bill(ApplicationContext appctx, BillGenerateSections billsections)
    {
        StringBuilder data = new StringBuilder();
        Section billdochead=SectionManagerImpl.getInstance().getSectionForGenerator( appctx, BillDocumentHeaderGenerator.class.getName());
        BillSourceGenerator sectiongen2 = (BillSourceGenerator)billdochead.getSectionGenerator();
        data.append(sectiongen2.getDataWithOutFormats(appctx, billsections,billdochead));
                
        Section billdocfooter = SectionManagerImpl.getInstance().getSectionForGenerator(appctx, BillDocumentFooterGenerator.class.getName());
        sectiongen2 = (BillSourceGenerator)billdocfooter.getSectionGenerator();
        data.append(sectiongen2.getDataWithOutFormats(appctx, billsections,billdocfooter));
                                
        Section billdetail = SectionManagerImpl.getInstance().getSectionForGenerator(appctx, BillDetailBlockGenerator.class.getName());
        sectiongen2 = (BillSourceGenerator)billdetail.getSectionGenerator();
        data.append(sectiongen2.getDataWithOutFormats(appctx, billsections, billdetail));
                
        Section billph = SectionManagerImpl.getInstance().getSectionForGenerator(appctx, BillPageHeaderGenerator.class.getName());
        sectiongen2 = (BillSourceGenerator)billph.getSectionGenerator();
        data.append(sectiongen2.getDataWithOutFormats(appctx, billsections, billph));
                
        Section billpf = SectionManagerImpl.getInstance().getSectionForGenerator(appctx, BillPageFooterGenerator.class.getName());
        sectiongen2 = (BillSourceGenerator)billpf.getSectionGenerator();
        data.append(sectiongen2.getDataWithOutFormats(appctx, billsections,billpf));
                
        Section payment = SectionManagerImpl.getInstance().getSectionForGenerator(appctx, BillPaymentSectionGenerator.class.getName());
        sectiongen2 = (BillSourceGenerator)payment.getSectionGenerator();
        data.append(sectiongen2.getDataWithOutFormats(appctx, billsections,payment));
                
        Section sum = SectionManagerImpl.getInstance().getSectionForGenerator(appctx, BillSumBlockGenerator.class.getName());
        sectiongen2 = (BillSourceGenerator)sum.getSectionGenerator();
        data.append(sectiongen2.getDataWithOutFormats(appctx, billsections,sum));
                
        Section vat = SectionManagerImpl.getInstance().getSectionForGenerator(appctx, BillVatBlockGenerator.class.getName());
        sectiongen2 = (BillSourceGenerator)vat.getSectionGenerator();
        data.append(sectiongen2.getDataWithOutFormats(appctx, billsections, vat));
        
        return data.toString();
    }
    
    private String getTemplateXml(DocumentTemplate template)
    {
        StringBuilder ret = new StringBuilder();
        
        ret.append( "<template>" );
        ret.append( "<name>" );
        ret.append( template.getName() );
        ret.append( "</name>" );
        if (template.getMarginTop() > 0)
        {
            ret.append( "<margintop>" );
            ret.append( template.getMarginTop() );
            ret.append( "</margintop>" );
        }
        
        if (template.getMarginRight() > 0)
        {
            ret.append( "<marginright>" );
            ret.append( template.getMarginRight() );
            ret.append( "</marginright>" );
        }

        if (template.getMarginBottom() > 0)
        {
            ret.append( "<marginbottom>" );
            ret.append( template.getMarginBottom() );
            ret.append( "</marginbottom>" );
        }
        if (template.getMarginLeft() > 0)
        {
            ret.append( "<marginleft>" );
            ret.append( template.getMarginLeft() );
            ret.append( "</marginleft>" );
        }
        if (template.getPageHeight() > 0)
        {
            ret.append( "<pageheight>" );
            ret.append( template.getPageHeight() );
            ret.append( "</pageheight>" );
        }
        if (template.getPageWidth() > 0)
        {
            ret.append( "<pagewidth>" );
            ret.append( template.getPageWidth() );
            ret.append( "</pagewidth>" );
        }
        if (template.printFirstPageHeader())
        {
            ret.append( "<printfirstheader>" );
            ret.append( "Y" );
            ret.append( "</printfirstheader>" );
        }
        if (template.printLastPageFooter())
        {
            ret.append( "<printlastfooter>" );
            ret.append( "Y" );
            ret.append( "</printlastfooter>" );
        }
        
        ret.append( "</template>" );
        
        return ret.toString();
    }
    
    @Override
    public OutputJob[] getOutput( ApplicationContext appctx, Map<String, Object> params, Document document, AmadeusSession session, final List<Document> docevent)
    {
        return getOutput(appctx, params, document, session,docevent,0,"");
    }
    
    @Override
    public OutputJob[] getOutput( ApplicationContext appctx, Map<String, Object> params,final Document document, final AmadeusSession session)
    {
        return getOutput(appctx, params, document, session,null,0,"");
    }
}
