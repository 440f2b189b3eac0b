/*
 * Builds and runs multi-row INSERT statements for Oracle, MySQL and SQLite by joining literal
 * values into one SQL string per batch. Rows come either as entity objects or as maps. For
 * entities, columns are read by reflection from the entity class. For maps, columns and types come
 * from the first row's keys and values. Both paths build a set of BeanField descriptors and split
 * the list into pages of batch_rows rows. getColData turns each value into SQL literal text
 * according to a lowercase type name, and each page is run as one statement through the template's
 * SqlSessionTemplate.
 */
package com.calnotor.ocp.common.util;

import com.calnotor.ocp.common.entity.AbstractEntityBean;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.storage.DbVerUtils;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omd.storage.parser.QueryExtractor;
import com.calnotor.omd.storage.parser.QueryExtractor.DBTYPE;

import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.mybatis.spring.SqlSessionTemplate;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component("batchinsservice")
public class BatchInsService {
    
    protected Logger logger = null;

    /**
     * The logger is created on the first call and named after the runtime class, so a subclass
     * logs under its own name.
     */
    public Logger getLogger() {
        if (logger == null) {
            logger = Logger.getLogger(getClass().getName());
        }
        return logger;
    }
    
    /**
     * Page size for the overload without a batch size. Spring fills it from the property, with a
     * default of 1000, and the initializer keeps 1000 when the object is built outside Spring.
     */
    @Value("${calnotor.batchinsert.batch_rows:1000}")
    private int BATCH_ROWS = 1000;
    
    /**
     * 字段转换
     * @param dbtype
     * @param colType
     * @return
     */
    public String convertToColType(DBTYPE dbtype,String colType) {
    	
    	// Maps a database column type to one of the type words getColData understands, matching by
    	// lowercase prefix. For example, Oracle NUMBER(10) gives long and MySQL DECIMAL(8,2) gives
    	// double; any unmatched type or other database falls through to string.
    	if (dbtype == DBTYPE.ORACLE) {
    		
    		if (colType.toLowerCase().startsWith("varchar") || colType.toLowerCase().startsWith("char")) {
    			
    			return "string";
    		}
    		
    		if (colType.toLowerCase().startsWith("number")) {
    			
    			return "long";
    		}
    		
    		if (colType.toLowerCase().startsWith("date")) {
    			
    			return "date";
    		}
    	} else if (dbtype == DBTYPE.MYSQL || dbtype == DBTYPE.SQLITE) {
    		
    		if (colType.toLowerCase().startsWith("varchar") || colType.toLowerCase().startsWith("char")) {
    			
    			return "string";
    		}
    		
    		if (colType.toLowerCase().startsWith("int") || colType.toLowerCase().startsWith("bigint")) {
    			
    			return "long";
    		}
    		
    		if (colType.toLowerCase().startsWith("decimal")) {
    			
    			return "double";
    		}
    		
    		if (colType.toLowerCase().startsWith("date")) {
    			
    			return "date";
    		}
    	}
    	
    	return "string";
    }
    
    /**
     * 获得字段值
     * @param storage
     * @param o
     * @param colType
     * @return
     * @throws java.text.ParseException
     */
    public Object getColData(FMybatisTemplate storage,Object o,String colType) throws java.text.ParseException {
    	
    	// A new formatter is made per call because SimpleDateFormat holds mutable state and is not
    	// thread-safe; only the date branch uses it.
    	SimpleDateFormat timefmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    	// The checks use contains rather than equality, so their order decides the branch:
    	// java.lang.integer matches int, and class java.lang.long (the form the map path produces)
    	// matches long. A type name that matches no keyword, such as java.math.bigdecimal, returns
    	// the value unchanged.
    	if (colType.contains("long")) {

    		// Null or an empty string becomes zero; other values are parsed from toString, so
    		// non-numeric text throws NumberFormatException.
    		o = StringUtils.isEmpty(o) ? 0L : Long.parseLong(o.toString());
    	} else if (colType.contains("int")) {

    		o = StringUtils.isEmpty(o) ? 0 : Integer.parseInt(o.toString());
    	} else if (colType.contains("float")) {

    		o = StringUtils.isEmpty(o) ? 0F : Float.parseFloat(o.toString());
    	} else if (colType.contains("double")) {

    		o = StringUtils.isEmpty(o) ? 0D : Double.parseDouble(o.toString());
    	} else if (colType.contains("short")) {

    		o = StringUtils.isEmpty(o) ? (short)0 : Short.parseShort(o.toString());
    	} else if (colType.contains("boolean")) {

    		// A Boolean passes through unchanged. Empty becomes false, and text is true only for
    		// true or Y in any case, so 1 gives false.
    		if(!(o instanceof Boolean)) {

    			if (StringUtils.isEmpty(o)) {
    				
    				o = false;
    			} else {

    				o = "true".equalsIgnoreCase(o.toString()) || "Y".equalsIgnoreCase(o.toString());
    			}
    		}
    	} else if (colType.contains("date") || o instanceof java.util.Date) {

    		// Reached for a date type name or for any java.util.Date value, such as a
    		// java.sql.Timestamp whose type name holds none of the earlier keywords. Null or empty
    		// gives null, which the builder later appends as the text null, a SQL NULL.
    		if (StringUtils.isEmpty(o)) {

    			o = null;
    		} else {

    			String s = null;

    			try {

    				// SimpleDateFormat.format accepts only Date and Number values; anything else
    				// throws IllegalArgumentException and is retried on the result of
    				// DateUtils.filterLocalDate. If that also fails, the value is logged and the
    				// first exception is rethrown.
    				s = timefmt.format(o);
    			} catch (IllegalArgumentException ex) {

    				try {

    					s = timefmt.format(DateUtils.filterLocalDate(o));
    				} catch (IllegalArgumentException ex1) {

    					getLogger().error("format "+"datetime error: " + o);

    					throw ex;
    				}
    			}

    			// The yyyy-MM-dd HH:mm:ss text is wrapped in to_date for Oracle so the column
    			// receives a DATE, and in plain single quotes for MySQL and SQLite.
    			if (storage.getDBType() == DBTYPE.ORACLE) {

    				o = "to_date('"+s+"', 'yyyy-mm-dd hh24:mi:ss')";
    			} else {

    				o = "'"+s+"'";
    			}
    		}
    	} else if (colType.contains("string")) {

    		// A null becomes the four letters null, giving a SQL NULL in the statement; other
    		// values are quoted for the current database by QueryExtractor.quote.
    		if (o  == null) {

    			o = String.valueOf(o);
    		} else {

    			o = QueryExtractor.quote(String.valueOf(o), storage.getDBType());
    		}
    	}
    	
    	return o;
    }
    
    /**
     * 批量插入(包含集合字段)
     * @param storage
     * @param objClass
     * @param lists
     * @param batch_rows
     * @throws java.lang.Exception
     */
    public void batchInsertWithChild(FMybatisTemplate storage,Class objClass,List<Object> lists,int batch_rows) throws Exception {
        
        if (lists.size() <= 0) {
            return;
        }
        
        DBTYPE dbtype = storage.getDBType();
        
        if (dbtype != DBTYPE.ORACLE && dbtype != DBTYPE.MYSQL && dbtype != DBTYPE.SQLITE){
            throw new Exception("unsupport DBMS Type!");
        }
        
        AbstractEntityBean.fetchAnnotationTableName(objClass);
        StringBuffer sb = new StringBuffer();
        AbstractEntityBean.fetchAllDeclaredField(objClass,sb);
        List<String> flds = Arrays.asList(sb.toString().split(","));
            
        Object rows = lists.get(0);
          
        for (String col : flds) {
                
            Field fld = AbstractEntityBean.fetchDeclaredField(objClass, col);
                
            if (!DbVerUtils.isIgnoreField(fld)) {
                
                Class cls = fld.getType();
                    
                if (cls.getName().equals(List.class.getName())) {
                    
                    System.out.println(cls.getName());
                    System.out.println(cls.getTypeParameters());
                }
                
                fld.get(rows);
                System.out.println(fld.getName());
                System.out.println(cls.getClass().getName());
            }
        }
    }
    
    /**
     * 批量插入
     * @param <T>
     * @param storage
     * @param objClass
     * @param lists
     * @throws java.lang.Exception
     */
    public <T> void batchInsert(FMybatisTemplate storage,Class<?> objClass, List<T> lists) throws Exception {
        
       // Uses the configured BATCH_ROWS as the page size.
       batchInsert(storage,objClass,lists,this.BATCH_ROWS);
    }
    
    /**
     * 纯SQL语句的批量插入
     * @param storage
     * @param lists
     * @param tableName 
     * @param batch_rows
     * @throws java.lang.Exception
     */
    public void batchInsert(FMybatisTemplate storage,List<Map<String,Object>> lists, String tableName, int batch_rows) throws Exception {
    	
        // An empty list runs nothing.
        if (lists.size() <= 0) {
            return;
        }

        Set<BeanField> beanFields = new HashSet<BeanField>();

        Map<String,Object> firstRow = lists.get(0);
        
        // Columns and their types come from the first row only, so keys that appear only in later
        // rows are never inserted. A first-row Long gives the type class java.lang.long, which
        // getColData reads as long; a null value gives string.
        Set<String> flds = firstRow.keySet();

        for (String col : flds) {
        	
        	BeanField bf = new BeanField();
        	bf.setColName(col);
        	
        	if (firstRow.get(col) != null) {
        		bf.setColType(firstRow.get(col).getClass().toString().toLowerCase());
        	} else {
        		bf.setColType("string");
        	}
        	
        	beanFields.add(bf);
        }
    	
    	batchInsert(storage, beanFields, lists, tableName, batch_rows);

    }
    
    /**
     * 批量插入（由调用方传递beanFields）
     * @param <T>
     * @param storage
     * @param beanFields
     * @param lists
     * @param tableName
     * @param batch_rows
     * @throws java.lang.IllegalAccessException
     * @throws java.text.ParseException
     */
    public <T> void batchInsert(FMybatisTemplate storage,Set<BeanField> beanFields, List<T> lists, String tableName, int batch_rows)
    		throws IllegalAccessException, ParseException, RuntimeException {
    	
    	// The caller supplies the columns, and the one BeanField set drives both the column list
    	// and every row's values, so values line up with columns as long as the set is not changed
    	// during the call. An empty list gives zero pages and no statement.
    	SqlSessionTemplate db = storage.getSqlSessionTemplate();
    	
    	
        DBTYPE dbtype = storage.getDBType();
        
        if (dbtype != DBTYPE.ORACLE && dbtype != DBTYPE.MYSQL && dbtype != DBTYPE.SQLITE){
        	
            throw new ServiceException("5000", "unsupport DBMS Type!");
        }
        
        // Counts the statements to run. For 2500 rows and batch_rows 1000, ceil(2.5) gives 3 pages
        // covering rows 0–999, 1000–1999 and 2000–2499; batch_rows must be positive.
        int tot_page = (int)Math.ceil((float)lists.size() / batch_rows);

        StringBuffer tabsql = new StringBuffer();

        tabsql.append("insert into ").append(tableName).append(" (");
        for (final BeanField col : beanFields) {

            tabsql.append(col.getColName()).append(",");
        }
        // Drops the trailing comma left by the loop, so insert into t (a,b, becomes insert into t
        // (a,b).
        tabsql.deleteCharAt(tabsql.length() - 1);
        tabsql.append(")");

        for (int page = 0; page < tot_page; page++) {
            
            StringBuffer sql = new StringBuffer();
            sql.append(tabsql);

            boolean firstrow = true;
            // Page bounds; Math.min clips the last page to the list size.
            for (int row = batch_rows * page,end = Math.min(lists.size(), batch_rows * (page+1)); row < end; row++) {

                
                Object bean=lists.get(row);

                // In the Oracle form each row is a select from dual, and rows are joined by union
                // all, giving insert into t (a,b) select 1,'x' from dual union all select 2,'y'
                // from dual.
                if (dbtype == DBTYPE.ORACLE) {
                    
                    if (!firstrow) {
                        sql.append(" union all ");
                    }

                    sql.append(" select ");
                    
                    for (final BeanField col : beanFields) {
                        
                    	sql.append(getColData(storage, col.getColValue(bean), col.getColType()));
                        sql.append(",");
                    }

                    sql.deleteCharAt(sql.length()-1);
                    
                    sql.append(" from dual");

                } else if (dbtype == DBTYPE.SQLITE) {

                    // SQLite uses the same union all of selects but without a from clause, and
                    // each row is followed by a line break.
                    if (!firstrow) {
                        sql.append(" union all ");
                    }

                    sql.append(" select ");

                    for (final BeanField col : beanFields) {

                    	sql.append(getColData(storage, col.getColValue(bean), col.getColType()));
                        sql.append(",");
                    }

                    sql.deleteCharAt(sql.length()-1);
                    sql.append(" \r\n ");

                } else if (dbtype == DBTYPE.MYSQL) {

                    // MySQL uses one values clause with comma-separated row tuples, such as values
                    // (1,'x'),(2,'y').
                    if (firstrow) {
                        sql.append(" values ");
                    } else {
                        sql.append(",");
                    }
                    
                    sql.append("(");
                    
                    for (final BeanField col : beanFields) {
                        
                    	sql.append(getColData(storage, col.getColValue(bean), col.getColType()));
                        sql.append(",");
                    }
                    sql.deleteCharAt(sql.length()-1);

                    sql.append(")");
                }

                // Cleared after the first row so every later row gets its separator.
                firstrow = false;
            }

            // Runs the whole page as one statement, passing the SQL text as the parameter of the
            // mapped statement with id mybatis.sql.insert.
            db.insert("mybatis.sql.insert",sql.toString());
        }
    }
    
    /**
     * 批量插入
     * @param <T>
     * @param storage
     * @param objClass
     * @param lists
     * @param batch_rows
     * @throws java.lang.Exception
     */
    public <T> void batchInsert(FMybatisTemplate storage,Class<?> objClass, List<T> lists,int batch_rows) throws Exception {
    	// Entity version of the same paging. The table name comes from the class annotation, and
    	// the columns are the declared fields listed by AbstractEntityBean, minus those
    	// DbVerUtils.isIgnoreField rejects. Values are read from each object by reflection.
    	SqlSessionTemplate db = storage.getSqlSessionTemplate();
    	
        if (lists.size() <= 0) {
            return;
        }
        
        DBTYPE dbtype = storage.getDBType();
        
        if (dbtype != DBTYPE.ORACLE && dbtype != DBTYPE.MYSQL && dbtype != DBTYPE.SQLITE){
        	
            throw new Exception("unsupport DBMS Type!");
        }
        
        String tbl = AbstractEntityBean.fetchAnnotationTableName(objClass);
        StringBuffer sb = new StringBuffer();
        AbstractEntityBean.fetchAllDeclaredField(objClass,sb);
        // fetchAllDeclaredField writes the names comma-separated into sb, so splitting gives one
        // name per column.
        List<String> flds = Arrays.asList(sb.toString().split(","));
        
        Set<BeanField> beanFields = new HashSet<BeanField>();
        
        for (String col : flds) {
            
            Field fld = AbstractEntityBean.fetchDeclaredField(objClass, col);
            
            if (!DbVerUtils.isIgnoreField(fld)) {
            	
            	BeanField bf = new BeanField();
            	bf.setColName(col);
            	bf.setField(fld);
            	// The lowercased type name picks the getColData branch: a primitive long gives
            	// long, java.lang.String gives java.lang.string and the string branch, and
            	// java.util.Date gives the date branch.
            	bf.setColType(fld.getType().getName().toLowerCase());
            	
                beanFields.add(bf);
            }
        }
        
        int tot_page = (int)Math.ceil((float)lists.size() / batch_rows);

        StringBuffer tabsql = new StringBuffer();

        tabsql.append("insert into ").append(tbl).append(" (");
        for (final BeanField col : beanFields) {

            tabsql.append(col.getColName()).append(",");
        }
        tabsql.deleteCharAt(tabsql.length() - 1);
        tabsql.append(")");

        for (int page = 0; page < tot_page; page++) {
            
            StringBuffer sql = new StringBuffer();
            sql.append(tabsql);

            boolean firstrow = true;
            for (int row = batch_rows * page,end = Math.min(lists.size(), batch_rows * (page+1)); row < end; row++) {

                
                Object bean=lists.get(row);

                // Statement shapes per database match those in the BeanField overload above.
                if (dbtype == DBTYPE.ORACLE) {
                    
                    if (!firstrow) {
                        sql.append(" union all ");
                    }

                    sql.append(" select ");
                    
                    for (final BeanField col : beanFields) {
                        
                    	// Field.get reads the value by reflection and throws
                    	// IllegalAccessException if the field is not accessible.
                    	sql.append(getColData(storage, col.getField().get(bean), col.getColType()));
                        sql.append(",");
                    }

                    sql.deleteCharAt(sql.length()-1);
                    
                    sql.append(" from dual");

                } else if (dbtype == DBTYPE.SQLITE) {

                    if (!firstrow) {
                        sql.append(" union all ");
                    }

                    sql.append(" select ");

                    for (final BeanField col : beanFields) {

                    	sql.append(getColData(storage, col.getField().get(bean), col.getColType()));
                        sql.append(",");
                    }

                    sql.deleteCharAt(sql.length()-1);
                    sql.append(" \r\n ");

                } else if (dbtype == DBTYPE.MYSQL) {

                    if (firstrow) {
                        sql.append(" values ");
                    } else {
                        sql.append(",");
                    }
                    
                    sql.append("(");
                    
                    for (final BeanField col : beanFields) {
                        
                    	sql.append(getColData(storage, col.getField().get(bean), col.getColType()));
                        sql.append(",");
                    }
                    sql.deleteCharAt(sql.length()-1);

                    sql.append(")");
                }

                firstrow = false;
            }

            // One statement per page, run through the same mapped statement id as the BeanField
            // overload.
            db.insert("mybatis.sql.insert",sql.toString());
        }
    }
}
