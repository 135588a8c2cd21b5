/*
 * Reads query module settings from an XML file in the app's files directory, first copying a
 * bundled default there when none exists. getModuleById finds the module element whose bdcode text
 * matches the id and builds a QueryModule with its name, its optional likepara and its filters.
 * getFilterItemFromXmlNodes turns each filter_item into an edit, select, time or group filter
 * according to its numeric type. Any exception during lookup or parsing, including one thrown
 * while building a filter, makes getModuleById return null, as does an id that matches no module.
 */
package com.brimenex.sysbs.query;

import android.content.Context;

import com.brimenex.common.utility;
import com.brimenex.sysbs.SysbsSetting;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Calendar;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class QueryXmlParser {

    /**
     * The file is parsed anew on every call, and the stream is closed in finally whether parsing
     * succeeds or not. A null id throws at the equals call below and so also yields null.
     */
    static QueryModule getModuleById(String id, Context context) {
        InputStream fin = null;
        try
        {
            //先判断在data文件夹下是否有Query XML配置文件，如果没有则复制默认文件
            String path = context.getFilesDir().getPath() + "/";
            utility.copyAssetsFileIfNotExist(context, path, SysbsSetting.QUERY_XML_NAME, false);
            String filename = path + SysbsSetting.QUERY_XML_NAME;
            fin = new FileInputStream(filename);

            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder=factory.newDocumentBuilder();
            Document document = builder.parse(fin);
            Element root = document.getDocumentElement();

            // getElementsByTagName searches all descendants, so each lookup below takes the first
            // matching tag anywhere inside the element.
            NodeList moduleNodeList = root.getElementsByTagName("module");
            for (int i = 0;i < moduleNodeList.getLength();i++)
            {
                Element moduleNode = (Element)moduleNodeList.item(i);
                // A module without bdcode makes item(0) null and the next call throw, which ends
                // the whole lookup with null instead of skipping that module.
                Element moduleIDEle = (Element)moduleNode.getElementsByTagName("bdcode").item(0);
                String moduleID = moduleIDEle.getTextContent();
                // The first module with a matching bdcode wins; later modules with the same bdcode
                // are never read.
                if (id.equals(moduleID)) {
                    QueryModule queryModule = new QueryModule();
                    queryModule.id = id;

                    // name is required, while likepara below is optional and stays unset when
                    // absent.
                    Element nameEle = (Element)moduleNode.getElementsByTagName("name").item(0);
                    queryModule.name = nameEle.getTextContent();

                    NodeList likeParaList = moduleNode.getElementsByTagName("likepara");
                    if (likeParaList != null && likeParaList.getLength() != 0) {
                        Element likeParaEle = (Element)likeParaList.item(0);
                        queryModule.likePara = likeParaEle.getTextContent();
                    }

                    NodeList filterItemNodeList = moduleNode.getElementsByTagName("filter_item");
                    getFilterItemFromXmlNodes(queryModule, filterItemNodeList);
                    return queryModule;
                }
            }

        }catch (Exception ex) {
            ex.printStackTrace();
            return null;
        } finally {
            try {
                if (fin != null) {
                    fin.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Appends one filter per filter_item in document order. type, name and db_field_name are
     * required: a missing tag or a non-numeric type throws out to getModuleById.
     */
    private static void getFilterItemFromXmlNodes(QueryModule queryModule, NodeList filterItemNodeList) {
        for (int i = 0;i < filterItemNodeList.getLength();++i) {
            Element filterItemEle = (Element)filterItemNodeList.item(i);
            Element typeEle = (Element)filterItemEle.getElementsByTagName("type").item(0);
            int type = Integer.parseInt(typeEle.getTextContent());

            QueryFilterItem filterItem = null;

            // A type that matches no case leaves filterItem null, so setting its name below throws
            // and the module is not returned.
            switch (type) {
                case QueryFilterItem.FILTER_TYPE_EDIT: //文本输入项
                    QueryFilterEdit queryFilterEdit = new QueryFilterEdit();
                    Element defaultValueEle = (Element)filterItemEle.getElementsByTagName("default_value").item(0);
                    if (defaultValueEle != null) {
                        queryFilterEdit.value = defaultValueEle.getTextContent();
                    }
                    // Copied after the optional default_value is read, so both fields hold the
                    // same starting value.
                    queryFilterEdit.defaultValue = queryFilterEdit.value;
                    queryFilterEdit.type = QueryFilterItem.FILTER_TYPE_EDIT;
                    filterItem = queryFilterEdit;
                    break;
                case QueryFilterItem.FILTER_TYPE_SELECT: //选择项
                    QueryFilterSelect queryFilterSelect = new QueryFilterSelect();

                    NodeList optionNodeList = filterItemEle.getElementsByTagName("option");
                    for (int j = 0;j < optionNodeList.getLength();j++) {
                        Element optionEle = (Element)optionNodeList.item(j);
                        QueryFilterSelectOption option = new QueryFilterSelectOption();
                        option.name = optionEle.getTextContent();
                        // Each option's text becomes its shown name and its value attribute the
                        // value; under the DOM API a missing attribute gives an empty string.
                        option.value = optionEle.getAttribute("value");
                        queryFilterSelect.optionList.add(option);
                    }
                    queryFilterSelect.type = QueryFilterItem.FILTER_TYPE_SELECT;
                    filterItem = queryFilterSelect;

                    break;
                case QueryFilterItem.FILTER_TYPE_TIME: //时间项
                    QueryFilterTime queryFilterTime = new QueryFilterTime();

                    Element rTypeEle = (Element)filterItemEle.getElementsByTagName("rtype").item(0);
                    if (rTypeEle != null) {
                        // rtype is optional; when it is absent, timeType keeps its initial value.
                        queryFilterTime.timeType = Integer.parseInt(rTypeEle.getTextContent());
                    }
                    // A begin-type time starts 180 days before its initial time.
                    if (queryFilterTime.timeType == QueryFilterTime.FILTER_ITEM_TIME_BEGIN) {
                        queryFilterTime.time.add(Calendar.DAY_OF_YEAR, -180);
                    }
                    // Cloned so that later changes to time leave default_time untouched.
                    queryFilterTime.default_time = (Calendar)queryFilterTime.time.clone();
                    queryFilterTime.type = QueryFilterItem.FILTER_TYPE_TIME;
                    filterItem = queryFilterTime;
                    break;
                case QueryFilterItem.FILTER_TYPE_GROUP: //分组项
                    QueryFilterGroup queryFilterGroup = new QueryFilterGroup();
                    queryFilterGroup.type = QueryFilterItem.FILTER_TYPE_GROUP;
                    // The group id set at construction is kept as the default.
                    queryFilterGroup.defaultGroupID = queryFilterGroup.groupID;
                    filterItem = queryFilterGroup;
                    break;
                default:
                    break;
            }

            Element nameEle = (Element)filterItemEle.getElementsByTagName("name").item(0);
            filterItem.name = nameEle.getTextContent();

            Element filedNameEle = (Element)filterItemEle.getElementsByTagName("db_field_name").item(0);
            filterItem.dbID = filedNameEle.getTextContent();

            queryModule.filterList.add(filterItem);
        }
    }
}
