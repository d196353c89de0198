package amadeus.biz.session;

import amadeus.biz.session.comparator.NameComparator;
import amadeus.biz.session.web.AbstractWebSessionHandler;
import amadeus.branch.article.Category;
import amadeus.branch.article.DetailCategory;
import amadeus.branch.article.GrossCategory;
import amadeus.branch.article.Vat;
import amadeus.branch.article.impl.CategoryImpl;
import amadeus.branch.documents.Document;
import amadeus.branch.documents.VirtualDocument;
import amadeus.common.ApplicationContext;
import amadeus.common.ApplicationController;
import amadeus.common.DataAccessObject;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WebSession extends AbstractWebSessionHandler implements WebSessionLocal, WebSessionRemote {

    @Override
    public Map<String, Object> saveGrossCategory(Map<String, Object> grosscategory) {
        Map<String, Object> response = null;
        GrossCategory grosscat;
        int oldnbr = grosscategory.get("oldnbr") != null ? Integer.valueOf((String) grosscategory.get("oldnbr")) : -1;
        ApplicationContext appctx = this.getApplicationContext();
        if (oldnbr == -1) {
            grosscat = (GrossCategory) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "GrossCategoryDao")).newInstance(appctx);
        } else {
            grosscat = (GrossCategory) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "GrossCategoryDao")).readByNumber(appctx, oldnbr);
        }
        if (grosscat != null) {
            int nbr;
            try {
                nbr = Integer.valueOf((String) grosscategory.get("number"));
            } catch (NumberFormatException exc) {
                nbr = 0;
            }
            grosscat.setNumber(nbr);
            grosscat.setName((String) grosscategory.get("name"));
            grosscat.setDescription((String) grosscategory.get("description"));
            if (grosscategory.get("image") != null) {
                if ("-1".equals(grosscategory.get("image"))) {
                    grosscat.setImage(null);
                } else {
                    grosscat.setImage((String) grosscategory.get("image"));
                }
            }
            grosscat.setActive("true".equals(grosscategory.get("active")));
            appctx.getPersistencySession().beginTransaction();
            ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "GrossCategoryDao")).save(appctx, grosscat);
            response = mapGrossCategory(grosscat);
            appctx.getPersistencySession().commitTransaction();
        }
        this.closeApplicationContext(appctx);
        return response;
    }

    @Override
    public boolean deleteGrossCategory(int nbr) {
        ApplicationContext appctx = this.getApplicationContext();
        try {
            GrossCategory grosscat = (GrossCategory) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "GrossCategoryDao")).readByNumber(appctx, nbr);
            if (grosscat == null) {
                return true;
            }
            List<Integer> matches = appctx.getPersistencySession().createNativeQuery(
                    "SELECT categories.id FROM Categories categories "
                    + "WHERE (categories.grosscategory_id = :gcatId) "
                    + "AND (categories.organization_id = :orgId)")
                    .setParameter("gcatId", grosscat.getId())
                    .setParameter("orgId", appctx.getOrganizationId())
                    .list();

            if (!matches.isEmpty()) {
                return false;
            }
            if (grosscat.getId() != 0) {
                appctx.getPersistencySession().beginTransaction();
                ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "GrossCategoryDao")).delete(appctx, grosscat);
                appctx.getPersistencySession().commitTransaction();
            }
        } finally {
            this.closeApplicationContext(appctx);
        }
        return true;
    }

    @Override
    public Map<String, Object> getCategory(int nbr) {
        if (!this.isLoggedIn()) {
            return null;
        }
        Category category;
        ApplicationContext appctx = this.getApplicationContext();
        category = (Category) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "CategoryDao")).readByNumber(appctx, nbr);
        Map<String, Object> map = this.mapCategory(category);
        this.closeApplicationContext(appctx);
        return map;
    }

    @Override
    public List<Map<String, Object>> getCategories(int parent) {
        if (!this.isLoggedIn()) {
            return null;
        }
        ApplicationContext appctx = this.getApplicationContext();
        List<Map<String, Object>> list = new ArrayList<>();
        Category[] categories = (Category[]) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "CategoryDao")).readAll(appctx, null);
        for (Category category : categories) {
            if (parent == 0 || category.getGrossCategory().getNumber() == parent) {
                list.add(this.mapCategory(category));
            }
        }
        this.closeApplicationContext(appctx);

        Collections.sort(list, new NameComparator());
        return list;
    }

    @Override
    public List<Map<String, Object>> getCategories(String q, int parent) {
        if (!this.isLoggedIn()) {
            return null;
        }
        ApplicationContext appctx = this.getApplicationContext();
        List<Map<String, Object>> list = new ArrayList<>();

        List<Integer> matches;

        if (parent == 0) {
            matches = appctx.getPersistencySession().createNativeQuery(
                    "SELECT categories.id FROM Categories categories "
                    + "INNER JOIN GrossCategories grosscategories ON (categories.organization_id = grosscategories.organization_id) AND (categories.grosscategory_id = grosscategories.id) "
                    + "WHERE ((LOWER(categories.name) LIKE LOWER(:query)) OR (LOWER(grosscategories.name) LIKE LOWER(:query))) "
                    + "AND categories.organization_id=:orgId")
                    .setParameter("query", q)
                    .setParameter("orgId", appctx.getOrganizationId())
                    .list();
        } else {
            matches = appctx.getPersistencySession().createNativeQuery(
                    "SELECT categories.id FROM Categories categories "
                    + "INNER JOIN GrossCategories grosscategories ON (categories.organization_id = grosscategories.organization_id) AND (categories.grosscategory_id = grosscategories.id) "
                    + "WHERE ((LOWER(categories.name) LIKE LOWER(:query)) OR (LOWER(grosscategories.name) LIKE LOWER(:query))) "
                    + "AND categories.organization_id=:orgId "
                    + "AND grosscategories.number=:parent")
                    .setParameter("query", q)
                    .setParameter("orgId", appctx.getOrganizationId())
                    .setParameter("parent", parent)
                    .list();
        }

        Category[] categories = (Category[]) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "CategoryDao")).readAll(appctx, null);
        for (Category category : categories) {
            if (matches.contains(category.getId())) {
                list.add(this.mapCategory(category));
            }
        }
        this.closeApplicationContext(appctx);

        Collections.sort(list, new NameComparator());
        return list;
    }

    @Override
    public int isCategoryNumberAvailable(int categoryNumber) {
        if (!this.isLoggedIn()) {
            return 0;
        }
        int proposedNumber  = categoryNumber;
        ApplicationContext appctx = this.getApplicationContext();
        Category category = (Category) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "CategoryDao")).readByNumber(appctx, categoryNumber);
        if (category != null) {
            proposedNumber = ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "CategoryDao")).getNextAvailableNumber(appctx);
        }
        this.closeApplicationContext(appctx);
        return proposedNumber;
    }

    @Override
    public boolean isCategoryNameAvailable(String categoryName, int nbr) {
        if (!this.isLoggedIn()) {
            return false;
        }
        ApplicationContext appctx = this.getApplicationContext();
        new ArrayList<>();
        Category category = (Category) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "CategoryDao")).readByName(appctx, categoryName);
        this.closeApplicationContext(appctx);
        return (category == null || (category.getNumber() == nbr));
    }

    private Map<String, Object> mapCategory(Category category) {
        Map<String, Object> map = new HashMap<String, Object>();
        if (category != null) {
            map.put("number", String.valueOf(category.getNumber()));
            map.put("name", category.getName());
            map.put("description", category.getDescription());
            map.put("grosscategory.number", String.valueOf(category.getGrossCategory().getNumber()));
            map.put("grosscategory.name", category.getGrossCategory().getName());
            if (category.getVat1() != null) {
                map.put("vat1.number", String.valueOf(category.getVat1().getNumber()));
                map.put("vat1.name", category.getVat1().getName());
            }
            if (category.getVat2() != null) {
                map.put("vat2.number", String.valueOf(category.getVat2().getNumber()));
                map.put("vat2.name", category.getVat2().getName());
            }
            map.put("active", (category.isActive() ? "true" : "false"));
            if (category.getImage() != null) {
                map.put("image", category.getImage());
            }
            if (category.getBon1() != null) {
                map.put("bon1.number", String.valueOf(category.getBon1().getNumber()));
                map.put("bon1.name", category.getBon1().getName());
            }
            if (category.getBon2() != null) {
                map.put("bon2.number", String.valueOf(category.getBon2().getNumber()));
                map.put("bon2.name", category.getBon2().getName());
            }
            if (category.getBon3() != null) {
                map.put("bon3.number", String.valueOf(category.getBon3().getNumber()));
                map.put("bon3.name", category.getBon3().getName());
            }
            if (category.getBon4() != null) {
                map.put("bon4.number", String.valueOf(category.getBon4().getNumber()));
                map.put("bon4.name", category.getBon4().getName());
            }
            if (category.getBon5() != null) {
                map.put("bon5.number", String.valueOf(category.getBon5().getNumber()));
                map.put("bon5.name", category.getBon5().getName());
            }
            // virtual documents are marked with a "v_" prefix and override plain documents
            if (category.getVBon1() != null) {
                map.put("bon1.number", "v_" + String.valueOf(category.getVBon1().getNumber()));
                map.put("bon1.name", category.getVBon1().getName());
            }
            if (category.getVBon2() != null) {
                map.put("bon2.number", "v_" + String.valueOf(category.getVBon2().getNumber()));
                map.put("bon2.name", category.getVBon2().getName());
            }
            if (category.getVBon3() != null) {
                map.put("bon3.number", "v_" + String.valueOf(category.getVBon3().getNumber()));
                map.put("bon3.name", category.getVBon3().getName());
            }
            if (category.getVBon4() != null) {
                map.put("bon4.number", "v_" + String.valueOf(category.getVBon4().getNumber()));
                map.put("bon4.name", category.getVBon4().getName());
            }
            if (category.getVBon5() != null) {
                map.put("bon5.number", "v_" + String.valueOf(category.getVBon5().getNumber()));
                map.put("bon5.name", category.getVBon5().getName());
            }
        }
        return map;
    }

    @Override
    public Map<String, Object> makeNewCategory() {
        Map<String, Object> response = new HashMap<String, Object>();
        response.put("number", String.valueOf(-1));
        response.put("proposedNumber", String.valueOf(this.isCategoryNumberAvailable(0)));
        response.put("active", "true");
        return response;
    }

    @Override
    public Map<String, Object> saveCategory(Map<String, Object> category) {
        Map<String, Object> response = null;
        Category cat;
        int oldnbr = category.get("oldnbr") != null ? Integer.valueOf((String) category.get("oldnbr")) : -1;
        ApplicationContext appctx = this.getApplicationContext();
        try {
            if (oldnbr == -1) {
                cat = (Category) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "CategoryDao")).newInstance(appctx);
            } else {
                cat = (Category) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "CategoryDao")).readByNumber(appctx, oldnbr);
            }
            if (cat != null) {
                int nbr;
                try {
                    nbr = Integer.valueOf((String) category.get("number"));
                } catch (NumberFormatException exc) {
                    nbr = 0;
                }
                cat.setNumber(nbr);
                cat.setName((String) category.get("name"));
                try {
                    GrossCategory gcat = (GrossCategory) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "GrossCategoryDao")).readByNumber(appctx, Integer.valueOf((String) category.get("grosscategory")));
                    ((CategoryImpl) cat).setGrossCategory(gcat);
                } catch (NumberFormatException exc) {
                    return response;
                } catch (NullPointerException exc) {
                    return response;
                }
                try {
                    Vat vat1 = (Vat) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "VatDao")).readByNumber(appctx, Integer.valueOf((String) category.get("vat1")));
                    ((CategoryImpl) cat).setVat1(vat1);
                } catch (NumberFormatException exc) {
                    return response;
                } catch (NullPointerException exc) {
                    return response;
                }
                try {
                    Vat vat2 = (Vat) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "VatDao")).readByNumber(appctx, Integer.valueOf((String) category.get("vat2")));
                    ((CategoryImpl) cat).setVat2(vat2);
                } catch (NumberFormatException exc) {
                    return response;
                } catch (NullPointerException exc) {
                    return response;
                }
                cat.setDescription((String) category.get("description"));
                if (category.get("image") != null) {
                    if ("-1".equals(category.get("image"))) {
                        cat.setImage(null);
                    } else {
                        cat.setImage((String) category.get("image"));
                    }
                }
                cat.setActive("true".equals(category.get("active")));
                if ((category.get("bon1.number") != null) && ((String) category.get("bon1.number")).startsWith("v_")) {
                    VirtualDocument bon1 = (VirtualDocument) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "VirtualDocumentDao")).readByNumber(appctx, Integer.valueOf(((String) category.get("bon1.number")).substring(2)));
                    cat.setVBon1(bon1);
                } else {
                    Document bon1 = (category.get("bon1.number") != null) ? (Document) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "DocumentDao")).readByNumber(appctx, Integer.valueOf((String) category.get("bon1.number")).intValue()) : null;
                    cat.setBon1(bon1);
                }
                if ((category.get("bon2.number") != null) && ((String) category.get("bon2.number")).startsWith("v_")) {
                    VirtualDocument bon2 = (VirtualDocument) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "VirtualDocumentDao")).readByNumber(appctx, Integer.valueOf(((String) category.get("bon2.number")).substring(2)));
                    cat.setVBon2(bon2);
                } else {
                    Document bon2 = (category.get("bon2.number") != null) ? (Document) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "DocumentDao")).readByNumber(appctx, Integer.valueOf((String) category.get("bon2.number")).intValue()) : null;
                    cat.setBon2(bon2);
                }
                if ((category.get("bon3.number") != null) && ((String) category.get("bon3.number")).startsWith("v_")) {
                    VirtualDocument bon3 = (VirtualDocument) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "VirtualDocumentDao")).readByNumber(appctx, Integer.valueOf(((String) category.get("bon3.number")).substring(2)));
                    cat.setVBon3(bon3);
                } else {
                    Document bon3 = (category.get("bon3.number") != null) ? (Document) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "DocumentDao")).readByNumber(appctx, Integer.valueOf((String) category.get("bon3.number")).intValue()) : null;
                    cat.setBon3(bon3);
                }
                if ((category.get("bon4.number") != null) && ((String) category.get("bon4.number")).startsWith("v_")) {
                    VirtualDocument bon4 = (VirtualDocument) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "VirtualDocumentDao")).readByNumber(appctx, Integer.valueOf(((String) category.get("bon4.number")).substring(2)));
                    cat.setVBon4(bon4);
                } else {
                    Document bon4 = (category.get("bon4.number") != null) ? (Document) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "DocumentDao")).readByNumber(appctx, Integer.valueOf((String) category.get("bon4.number")).intValue()) : null;
                    cat.setBon4(bon4);
                }
                if ((category.get("bon5.number") != null) && ((String) category.get("bon5.number")).startsWith("v_")) {
                    VirtualDocument bon5 = (VirtualDocument) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "VirtualDocumentDao")).readByNumber(appctx, Integer.valueOf(((String) category.get("bon5.number")).substring(2)));
                    cat.setVBon5(bon5);
                } else {
                    Document bon5 = (category.get("bon5.number") != null) ? (Document) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "DocumentDao")).readByNumber(appctx, Integer.valueOf((String) category.get("bon5.number")).intValue()) : null;
                    cat.setBon5(bon5);
                }
                appctx.getPersistencySession().beginTransaction();
                ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "CategoryDao")).save(appctx, cat);
                response = mapCategory(cat);
                appctx.getPersistencySession().commitTransaction();
            }
        } finally {
            this.closeApplicationContext(appctx);
        }
        return response;
    }

    @Override
    public boolean deleteCategory(int nbr) {
        ApplicationContext appctx = this.getApplicationContext();
        try {
            Category cat = (Category) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "CategoryDao")).readByNumber(appctx, nbr);
            if (cat == null) {
                return true;
            }
            List<Integer> matches = appctx.getPersistencySession().createNativeQuery(
                    "SELECT detailcategories.id FROM DetailCategories detailcategories "
                    + "WHERE (detailcategories.category_id = :catId) "
                    + "AND (detailcategories.organization_id = :orgId)")
                    .setParameter("catId", cat.getId())
                    .setParameter("orgId", appctx.getOrganizationId())
                    .list();

            if (!matches.isEmpty()) {
                return false;
            }
            if (cat.getId() != 0) {
                appctx.getPersistencySession().beginTransaction();
                ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "CategoryDao")).delete(appctx, cat);
                appctx.getPersistencySession().commitTransaction();
            }
        } finally {
            this.closeApplicationContext(appctx);
        }
        return true;
    }

    @Override
    public Map<String, Object> getDetailCategory(int nbr) {
        if (!this.isLoggedIn()) {
            return null;
        }
        DetailCategory detailCategory;
        ApplicationContext appctx = this.getApplicationContext();
        detailCategory = (DetailCategory) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "DetailCategoryDao")).readByNumber(appctx, nbr);
        Map<String, Object> map = this.mapDetailCategory(detailCategory);
        this.closeApplicationContext(appctx);
        return map;
    }

    @Override
    public List<Map<String, Object>> getDetailCategories(int nbr) {
        if (!this.isLoggedIn()) {
            return null;
        }
        ApplicationContext appctx = this.getApplicationContext();
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        DetailCategory[] detailCategories = (DetailCategory[]) ((DataAccessObject) ApplicationController.getInstance().getBusinessService(appctx, "DetailCategoryDao")).readAll(appctx, null);
        for (DetailCategory detailCategory : detailCategories) {
            if (nbr == 0 || detailCategory.getCategory().getNumber() == nbr) {
                list.add(this.mapDetailCategory(detailCategory));
            }
        }

        this.closeApplicationContext(appctx);

        Collections.sort(list, new NameComparator());
        return list;
    }
}
