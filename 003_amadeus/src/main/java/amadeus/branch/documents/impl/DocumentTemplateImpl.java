/*
 * Persists a document template's page layout: page width and height, four margins, and two flags
 * that say whether the header prints on the first page and the footer on the last. It is a
 * Hibernate entity on the DocumentTemplates table that extends AbstractDomainObject. Its getters
 * and setters implement DocumentTemplate and read or write the mapped fields directly, with no
 * checks or conversions beyond Integer boxing.
 */
package amadeus.branch.documents.impl;

import amadeus.branch.documents.DocumentTemplate;
import amadeus.common.impl.AbstractDomainObject;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Proxy;
import org.hibernate.annotations.Type;

@Entity(name = "DocumentTemplate")
@Table(name = "DocumentTemplates")
@Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
@Proxy(lazy = false)
public class DocumentTemplateImpl extends AbstractDomainObject implements DocumentTemplate {

    private static final long serialVersionUID = 1L;

    /**
     * Sizes are stored as Integer but read and written as int. They start at -1 until a value is
     * set or loaded, and the not-null columns keep the unboxing in the getters from meeting null.
     */
    @Column(name = "page_width", nullable = false)
    private Integer pageWidth = -1;

    @Column(name = "page_height", nullable = false)
    private Integer pageHeight = -1;

    @Column(name = "margin_top", nullable = false)
    private Integer marginTop = -1;

    @Column(name = "margin_right", nullable = false)
    private Integer marginRight = -1;

    @Column(name = "margin_bottom", nullable = false)
    private Integer marginBottom = -1;

    @Column(name = "margin_left", nullable = false)
    private Integer marginLeft = -1;

    /**
     * The yes_no type stores the flag as a single Y or N character, which is why the column length
     * is 1; both flags default to true for a new template.
     */
    @Type(type = "yes_no")
    @Column(name = "print_first_page_header", length = 1)
    private boolean printFirstPageHeader = true;

    @Type(type = "yes_no")
    @Column(name = "print_last_page_footer", length = 1)
    private boolean printLastPageFooter = true;

    @Override
    public int getPageWidth() {
        return pageWidth;
    }

    @Override
    public void setPageWidth(int pageWidth) {
        this.pageWidth = pageWidth;
    }

    @Override
    public int getPageHeight() {
        return pageHeight;
    }

    @Override
    public void setPageHeight(int pageHeight) {
        this.pageHeight = pageHeight;
    }

    @Override
    public int getMarginTop() {
        return marginTop;
    }

    @Override
    public void setMarginTop(int marginTop) {
        this.marginTop = marginTop;
    }

    @Override
    public int getMarginRight() {
        return marginRight;
    }

    @Override
    public void setMarginRight(int marginRight) {
        this.marginRight = marginRight;
    }

    @Override
    public int getMarginBottom() {
        return marginBottom;
    }

    @Override
    public void setMarginBottom(int marginBottom) {
        this.marginBottom = marginBottom;
    }

    @Override
    public int getMarginLeft() {
        return marginLeft;
    }

    @Override
    public void setMarginLeft(int marginLeft) {
        this.marginLeft = marginLeft;
    }

    @Override
    public boolean printFirstPageHeader() {
        return printFirstPageHeader;
    }

    @Override
    public void setPrintFirstPageHeader(boolean printFirstPageHeader) {
        this.printFirstPageHeader = printFirstPageHeader;
    }

    @Override
    public boolean printLastPageFooter() {
        return printLastPageFooter;
    }

    @Override
    public void setPrintLastPageFooter(boolean printLastPageFooter) {
        this.printLastPageFooter = printLastPageFooter;
    }
}
